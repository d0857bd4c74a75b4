package app.remotejob

import e.app.sdk.data.service.TaskEventCallback

typealias JobResultListener = TaskEventCallback
