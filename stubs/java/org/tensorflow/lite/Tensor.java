// Stand-in for org.tensorflow.lite.Tensor of TensorFlow Lite (its native runtime can't run under
// Robolectric): an output tensor of the stand-in Interpreter, as declared in the model file.
package org.tensorflow.lite;

public final class Tensor {
    private final int[] shape;

    Tensor(int[] shape) {
        this.shape = shape;
    }

    public int[] shape() {
        return shape.clone();
    }
}
