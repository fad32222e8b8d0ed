// Stand-in for the Firestore SDK's list of the aggregations an AggregateQuery asks for.
package lists

import firestoreapi.AggregationSpec

class AggregateList(specs: Collection<AggregationSpec>) : ArrayList<AggregationSpec>(specs)
