/*
 * Reads one animation curve from a binary stream and evaluates it at a given time. Only key kind 0
 * stores values, and its interpolation mode chooses the evaluation method: 0 steps, 1 is linear,
 * and any other mode is a cubic Hermite spline that uses the three shaping arrays read for mode 2.
 * All lookups assume times ascend.
 */
import java.io.DataInputStream;

public final class Curve {

    public int pointCount;
    public byte interpolationType;
    public byte keyType;
    public float[] times;
    public float[] values;
    public float[] tangentsIn;
    public float[] tangentsOut;
    public float[] tangentWeights;

    public Curve(DataInputStream stream) throws Exception {
        pointCount = stream.readInt();
        times = AnimatedModel.readFloats(stream, pointCount);
        keyType = stream.readByte();

        if (keyType == 0) {
            interpolationType = stream.readByte();
            values = AnimatedModel.readFloats(stream, pointCount);
            if (interpolationType == 2) {
                tangentsIn = AnimatedModel.readFloats(stream, pointCount);
                tangentsOut = AnimatedModel.readFloats(stream, pointCount);
                tangentWeights = AnimatedModel.readFloats(stream, pointCount);
            }
        } else if (keyType == 1) {
            // Boolean and byte keys are read only to move the stream past them, so values stays
            // null for these kinds.
            AnimatedModel.readBooleans(stream, pointCount);
        } else {
            AnimatedModel.readBytes(stream, pointCount);
        }
    }

    /**
     * Returns the last index whose time is at or before the given time, or 0 if the time comes
     * before every key; for times {0, 1, 2} at 1.5 it returns 1.
     */
    private int findSegment(float time) {
        int index = 0;
        int i = 0;
        while (i < pointCount && !(times[i] > time)) {
            index = i;
            i++;
        }
        return index;
    }

    public final float evaluate(float time) {
        int i;

        if (pointCount == 1) {
            return values[0];
        }

        if (interpolationType == 0) {
            return values[findSegment(time)];
        }

        if (interpolationType == 1) {
            // Stops one key past the segment start and then steps back. For times {0, 2, 4} and
            // values {0, 10, 30} at time 3, the loop stops at i 2, drops to 1, and gives slope 10
            // and result 20.
            for (i = 1; i < pointCount; i++) {
                if (times[i] >= time) {
                    i--;
                    break;
                }
            }
            if (i >= pointCount - 1) {
                return values[pointCount - 1];
            }
            float slope = (values[i + 1] - values[i]) / (times[i + 1] - times[i]);
            return slope * (time - times[i]) + values[i];
        }

        int counter = 0;
        int prevIndex = -1;
        counter++;
        int curIndex = 0;
        int lastIndex = pointCount - 1;

        if (time < times[0]) {
            return values[0];
        }
        if (time > times[lastIndex]) {
            return values[lastIndex];
        }

        counter++;
        int nextIndex = 1;

        // Only two keys: fall back to linear interpolation
        if (2 >= pointCount) {
            float slope = (time - times[0]) / (times[1] - times[0]);
            return values[0] + slope * (values[1] - values[0]);
        }

        // Find segment [curIndex, nextIndex] with its neighbours (-1 when missing)
        int candidate = 2;
        int afterIndex;
        // Slides the key window forward until nextIndex is the first key not before time. counter
        // holds the next candidate, so afterIndex becomes -1 once nextIndex is the last key. The
        // clamps above make sure the loop ends.
        while (true) {
            counter++;
            afterIndex = candidate;
            if (!(times[nextIndex] < time)) {
                break;
            }
            prevIndex = curIndex;
            curIndex = nextIndex;
            nextIndex = afterIndex;
            if (counter >= pointCount) {
                afterIndex = -1;
                break;
            }
            candidate = counter;
        }

        // Hermite interpolation with per-key tangent weights
        float scaleIn = 0.0f;
        float scaleOut = 0.0f;
        float segmentLength = times[nextIndex] - times[curIndex];
        float alpha = (time - times[curIndex]) / segmentLength;
        float alpha2 = alpha * alpha;
        float alpha3 = alpha * alpha2;
        // Cubic Hermite basis on the normalized position: h00 and h01 weight the two values, and
        // h10 and h11 weight the start and end tangents.
        float h01 = 3.0f * alpha2 - alpha3 - alpha3;
        float h00 = 1.0f - h01;
        float h10 = alpha3 - alpha2 - alpha2 + alpha;
        float h11 = alpha3 - alpha2;

        // Kochanek–Bartels factors, with tangentsIn, tangentsOut and tangentWeights acting as
        // tension, continuity and bias.
        float startWeightPrev = (1.0f - tangentsIn[curIndex]) * (1.0f + tangentsOut[curIndex]) * (1.0f + tangentWeights[curIndex]);
        float startWeightNext = (1.0f - tangentsIn[curIndex]) * (1.0f - tangentsOut[curIndex]) * (1.0f - tangentWeights[curIndex]);
        float endWeightPrev = (1.0f - tangentsIn[nextIndex]) * (1.0f - tangentsOut[nextIndex]) * (1.0f + tangentWeights[nextIndex]);
        float endWeightNext = (1.0f - tangentsIn[nextIndex]) * (1.0f + tangentsOut[nextIndex]) * (1.0f - tangentWeights[nextIndex]);

        // Corrects tangents for uneven key spacing; times {0, 1, 2} give segment 1 over span 2, so
        // 0.5, the usual halving.
        if (prevIndex != -1) {
            scaleIn = segmentLength / (times[nextIndex] - times[prevIndex]);
        }
        if (afterIndex != -1) {
            scaleOut = segmentLength / (times[afterIndex] - times[curIndex]);
        }

        float delta = values[nextIndex] - values[curIndex];

        float startFactor;
        float startSum;
        // With no earlier key, the tangent is the chord scaled by the averaged weights; with all
        // parameters 0 it equals delta.
        if (prevIndex == -1) {
            startFactor = 0.5f * (startWeightPrev + startWeightNext);
            startSum = delta;
        } else {
            startFactor = scaleIn;
            startSum = startWeightPrev * (values[curIndex] - values[prevIndex]) + startWeightNext * delta;
        }
        float startTangent = startFactor * startSum;

        float endFactor;
        float endSum;
        if (afterIndex == -1) {
            endFactor = 0.5f * (endWeightPrev + endWeightNext);
            endSum = delta;
        } else {
            endFactor = scaleOut;
            endSum = endWeightPrev * delta + endWeightNext * (values[afterIndex] - values[nextIndex]);
        }

        return values[curIndex] * h00 + values[nextIndex] * h01 + startTangent * h10 + endFactor * endSum * h11;
    }
}
