/*
 * Holds one organ's classification result. equals and hashCode are overridden because the
 * generated versions would compare the FloatArray by reference. With these overrides, two results
 * with the same probability values are equal and hash alike.
 */
package com.bellavia.ring.ml

/**
 * 单个脏器分类结果
 */
data class OrganClassification(
    val predictedClass: Int,
    val className: String,
    val probabilities: FloatArray,
    val confidence: Float
) {
    /**
     * Compares the arrays element by element with contentEquals.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as OrganClassification
        return predictedClass == other.predictedClass &&
                className == other.className &&
                probabilities.contentEquals(other.probabilities) &&
                confidence == other.confidence
    }

    override fun hashCode(): Int {
        var result = predictedClass
        result = 31 * result + className.hashCode()
        // contentHashCode matches the contentEquals used in equals, so equal instances give equal
        // hashes.
        result = 31 * result + probabilities.contentHashCode()
        result = 31 * result + confidence.hashCode()
        return result
    }
}
