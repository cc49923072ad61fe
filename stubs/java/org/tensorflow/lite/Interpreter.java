// Stand-in for org.tensorflow.lite.Interpreter of TensorFlow Lite (its native runtime can't run under
// Robolectric, and the trained model can't be had). It reads the placeholder model file
// (src/main/assets/organ_resnet101_multihead.tflite: "input d0 d1 .." and "output <name> d0 d1 .." lines)
// and computes each output head from the input it is given: the input's rows are averaged into one
// signal, whose features (mean, variance, mean step, four relative DFT band energies) go through a fixed
// linear layer per head (weights seeded from the head's name) to the head's logits.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public final class Interpreter {

    public static class Options {
        int numThreads = 1;

        public Options setNumThreads(int numThreads) {
            this.numThreads = numThreads;
            return this;
        }
    }

    private static final int FEATURES = 8;
    private int[] inputShape;
    private final List<String> outputNames = new ArrayList<>();
    private final List<Tensor> outputs = new ArrayList<>();

    public Interpreter(ByteBuffer model, Options options) {
        ByteBuffer copy = model.duplicate();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].equals("input")) {
                inputShape = dims(parts, 1);
            } else if (parts[0].equals("output")) {
                outputNames.add(parts[1]);
                outputs.add(new Tensor(dims(parts, 2)));
            }
        }
        if (inputShape == null || outputs.isEmpty()) {
            throw new IllegalArgumentException("Not a valid model: no input or output tensors");
        }
    }

    private static int[] dims(String[] parts, int from) {
        int[] d = new int[parts.length - from];
        for (int i = 0; i < d.length; i++) d[i] = Integer.parseInt(parts[from + i]);
        return d;
    }

    private static int size(int[] shape) {
        int n = 1;
        for (int d : shape) n *= d;
        return n;
    }

    public int getOutputTensorCount() {
        return outputs.size();
    }

    public Tensor getOutputTensor(int index) {
        return outputs.get(index);
    }

    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputMap) {
        ByteBuffer input = ((ByteBuffer) inputs[0]).duplicate().order(((ByteBuffer) inputs[0]).order());
        input.rewind();
        if (input.remaining() != size(inputShape) * 4) {
            throw new IllegalArgumentException("Input has " + input.remaining() + " bytes, model expects " + size(inputShape) * 4);
        }
        double[] features = features(input);
        for (Map.Entry<Integer, Object> entry : outputMap.entrySet()) {
            int n = size(outputs.get(entry.getKey()).shape());
            ByteBuffer out = (ByteBuffer) entry.getValue();
            if (out.capacity() != n * 4) {
                throw new IllegalArgumentException("Output " + entry.getKey() + " has " + out.capacity() + " bytes, model gives " + n * 4);
            }
            Random weights = new Random(outputNames.get(entry.getKey()).hashCode());
            for (int c = 0; c < n; c++) {
                double logit = weights.nextGaussian() * 0.5;
                for (double f : features) logit += weights.nextGaussian() * 2.0 * f;
                out.putFloat(c * 4, (float) logit);
            }
        }
    }

    /** The input's rows averaged into one signal, then its features in [0, 1]-ish ranges. */
    private double[] features(ByteBuffer input) {
        int width = inputShape[inputShape.length - 1];
        int rows = size(inputShape) / width;
        double[] signal = new double[rows];
        for (int r = 0; r < rows; r++) {
            double sum = 0;
            for (int c = 0; c < width; c++) sum += input.getFloat();
            signal[r] = sum / width;
        }
        double mean = 0, variance = 0, step = 0;
        for (double v : signal) mean += v / rows;
        for (int i = 0; i < rows; i++) {
            variance += (signal[i] - mean) * (signal[i] - mean) / rows;
            if (i > 0) step += Math.abs(signal[i] - signal[i - 1]) / (rows - 1);
        }
        // Band energies of the DFT (bins 1-3, 4-8, 9-20, 21..rows/2) relative to their total.
        int[] bandEnd = {4, 9, 21, rows / 2 + 1};
        double[] band = new double[4];
        double total = 1e-12;
        for (int k = 1, b = 0; k <= rows / 2; k++) {
            if (k >= bandEnd[b]) b++;
            double re = 0, im = 0;
            for (int i = 0; i < rows; i++) {
                double a = 2 * Math.PI * k * i / rows;
                re += (signal[i] - mean) * Math.cos(a);
                im -= (signal[i] - mean) * Math.sin(a);
            }
            band[b] += re * re + im * im;
            total += re * re + im * im;
        }
        double[] f = new double[FEATURES];
        f[0] = mean;
        f[1] = variance * 10;
        f[2] = step * 10;
        for (int b = 0; b < 4; b++) f[3 + b] = band[b] / total;
        f[7] = Math.sqrt(variance) * 4;
        return f;
    }

    public void close() {
        outputs.clear();
        outputNames.clear();
    }
}
