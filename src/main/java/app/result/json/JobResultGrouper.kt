/*
 * Groups job results by data endpoint into one UploadJobData per endpoint, with each group sorted
 * by ByValueComparator. Results whose endpoint is empty are discarded and left out.
 */
package app.result.json

import app.measure.callback.JobResult
import app.measurement.model.UploadJobData

internal class JobResultGrouper : Mapper<List<JobResult>, List<UploadJobData>> {

    override fun map(input: List<JobResult>): List<UploadJobData> {
        val map = HashMap<String, ArrayList<JobResult>>()

        for (jobResult in input) {
            val dataEndpoint = jobResult.dataEndpoint
            if (dataEndpoint.isNotEmpty()) {
                val categoryList: ArrayList<JobResult> = map[dataEndpoint]
                    ?: arrayListOf()

                categoryList.add(jobResult)
                // Storing the list back is needed the first time an endpoint is seen, when the
                // list is new; for a known endpoint it rewrites the same list.
                map[dataEndpoint] = categoryList
            } else {
                // Results without a data endpoint cannot be uploaded
                jobResult.discard()
            }

        }

        // Groups come out in HashMap key order, not input order. For example, endpoints "a", "b",
        // "a" give two groups, and "a" holds two results.
        val keys = map.keys
        val result = ArrayList<UploadJobData>(keys.size)
        for (key in keys) {
            val jobResultList = map[key] ?: emptyList()
            val sortedList = jobResultList.sortedWith(ByValueComparator())
            result.add(UploadJobData(key, sortedList))
        }
        return result
    }

}
