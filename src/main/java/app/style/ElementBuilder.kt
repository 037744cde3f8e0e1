/*
 * Collects the elements of a named spec in parallel lists that stay index-aligned, adding one
 * entry per addElement call.
 */
package app.style

class ElementBuilder(val serialName: String) {
    val elementNames = ArrayList<String>()
    val elementNameSet = HashSet<String>()
    val elementDescriptors = ArrayList<StyleSpec>()
    val elementAnnotations = ArrayList<List<Annotation>>()
    val elementOptionality = ArrayList<Boolean>()

    fun addElement(name: String, descriptor: StyleSpec) {
        // The set's add returns false for a repeated name, so require throws
        // IllegalArgumentException before any list is changed.
        require(elementNameSet.add(name)) {
            "Element with name '$name' is already registered in $serialName"
        }

        elementNames += name
        elementDescriptors += descriptor
        // Each element starts with no annotations and is marked not optional.
        elementAnnotations += emptyList()
        elementOptionality += false
    }
}
