// Stands in for a setup result with its response code (0 = OK).
package status

class MenuResult(@JvmField val code: Int)
