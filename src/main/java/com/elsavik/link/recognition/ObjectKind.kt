package com.elsavik.link.recognition

/**
 * What the box called an object, in words the app can say.
 *
 * The box numbers its classes by COCO index. These are the ones mapped to
 * a kind; for anything else [of] returns null and [name] speaks the number.
 */
enum class ObjectKind(val label: String) {
    PERSON("Person"),
    VEHICLE("Vehicle"),
    ANIMAL("Animal");

    companion object {
        /**
         * Holds the same class numbers that [of] maps.
         */
        private val NAMES = mapOf(
            0 to "person",
            1 to "bicycle", 2 to "car", 3 to "motorcycle", 5 to "bus", 7 to "truck",
            14 to "bird", 15 to "cat", 16 to "dog", 17 to "horse", 18 to "sheep", 19 to "cow",
        )

        /**
         * A number in neither list, such as 4, gives null here and "class 4" from [name].
         */
        fun of(cocoClass: Int): ObjectKind? = when (cocoClass) {
            0 -> PERSON
            1, 2, 3, 5, 7 -> VEHICLE
            14, 15, 16, 17, 18, 19 -> ANIMAL
            else -> null
        }

        /** The class, named -- or given by its number when not known. */
        fun name(cocoClass: Int): String = NAMES[cocoClass] ?: "class $cocoClass"
    }
}
