package speedtest.task.api;

import app.sdk.core.common.CommonConfig;

/**
 * Marker interface for a {@link CommonConfig} type
 **/
public interface TestConfig extends CommonConfig {
}
