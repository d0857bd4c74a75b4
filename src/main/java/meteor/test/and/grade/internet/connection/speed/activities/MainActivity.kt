package meteor.test.and.grade.internet.connection.speed.activities

import android.os.Bundle
import android.view.Menu
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import app.speedtest.callback.ActivityCallbacks
import app.speedtest.callback.ResultHandler
import app.speedtest.dialog.DialogController
import app.speedtest.model.SpeedTestResult
import app.speedtest.prefs.PreferencesManager
import app.speedtest.ui.SpeedTestFragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import meteor.test.and.grade.internet.connection.speed.R

/**
 * The app's one screen: an action bar, a tab row with the menu button, the speed test tab and the
 * overlay the tips are shown in. First-run tips start once the speed test tab is there.
 */
class MainActivity : AppCompatActivity(), ActivityCallbacks, ResultHandler {

    var dialogController: DialogController? = null
    lateinit var tabLayout: TabLayout
    lateinit var menuButton: MaterialButton
    var toolbarMenu: Menu? = null
    var menuIconWhite: Boolean = true
    var currentFragment: SpeedTestFragment? = null
    var lastResult: SpeedTestResult? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tabLayout = findViewById<TabLayout>(R.id.tabLayout)!!
        tabLayout.addTab(tabLayout.newTab().setText(R.string.tab_speed_test))
        menuButton = findViewById<MaterialButton>(R.id.menuButton)!!
        menuButton.setOnClickListener { showMenu() }
        dialogController = DialogController().also { it.attach(findViewById<ViewGroup>(R.id.dialogOverlay)!!) }
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragmentContainer, SpeedTestFragment.newInstance(0))
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        toolbarMenu = menu
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The menu: whether finished results are saved to the history.
     */
    private fun showMenu() {
        val preferences = PreferencesManager.getInstance()
        PopupMenu(this, menuButton).apply {
            menu.add(R.string.menu_save_results).setCheckable(true).setChecked(preferences.saveResults)
            setOnMenuItemClickListener {
                preferences.saveResults = !preferences.saveResults
                true
            }
            show()
        }
    }

    fun setTabsEnabled(enabled: Boolean) {
        tabLayout.isEnabled = enabled
        tabLayout.alpha = if (enabled) 1f else 0.6f
    }

    fun setMenuEnabled(enabled: Boolean) {
        menuButton.isEnabled = enabled
        toolbarMenu?.setGroupEnabled(0, enabled)
    }

    override fun setSpeedTestFragment(fragment: SpeedTestFragment) {
        currentFragment = fragment
        if (PreferencesManager.getInstance().getPreferences().getBoolean("pref_is_first_time_launch", true)) {
            tabLayout.post { fragment.onStartClicked() }
        }
    }

    override fun handleResult(result: SpeedTestResult) {
        lastResult = result
    }
}
