/*
 * Ordered test phases whose ordinals set the sequence that next() walks, stopping at
 * ALREADY_COMPLETED. Each constant also carries a mutable error flag shared process-wide, which
 * reset clears for all constants. Both name and flag travel through a Parcel.
 */
package speedtest.task;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Denotes the current state of the test
 */
public enum TaskState implements Parcelable {

	NOT_STARTED, PRE_TEST_RUNNING, PING_RUNNING, DL_PREPARING, DL_STARTED, DL_RUNNING, UL_PREPARING, UL_STARTED, UL_RUNNING, JUST_COMPLETED,
	ALREADY_COMPLETED /* no completion notification is needed */;

	/**
	 * Cached because values() returns a new array on each call.
	 */
	public static final TaskState[] vals = values();
	public boolean errorHappened = false;

	public static void reset() {

		for (TaskState state : TaskState.vals) {
			state.errorHappened = false;
		}

	}

	public boolean errorHasOccurred() {
		return errorHappened;
	}

	/**
	 * Calculates the next state
	 **/
	public TaskState next() {
		// Clamped, so JUST_COMPLETED and ALREADY_COMPLETED both yield ALREADY_COMPLETED.
		return vals[Math.min(ordinal() + 1, TaskState.vals.length - 1)];
	}

	/**
	 * Should be called if the current state denotes an error
	 **/
	public void setDidError() {
		errorHappened = true;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		dest.writeString(name());
		dest.writeByte((byte) (errorHappened ? 1 : 0));
	}

	public static final Creator<TaskState> CREATOR = new Creator<TaskState>() {
		@Override
		public TaskState createFromParcel(Parcel in) {

			// Reads in the order writeToParcel wrote and sets the flag on the shared constant
			// itself.
			TaskState state = TaskState.valueOf(in.readString());
			state.errorHappened = in.readByte() == 1;
			return state;
		}

		@Override
		public TaskState[] newArray(int size) {
			return new TaskState[size];
		}
	};
}
