package app.sdk.core.common

/** A configuration that a component can hand out. */
interface CommonConfig
