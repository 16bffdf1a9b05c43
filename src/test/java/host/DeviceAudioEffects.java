/*
 * Stands for a device's audio effects where Robolectric's model stops: on this SDK its effects do
 * not hear their session, its Equalizer has no presets and a 0..0 mB range, its BassBoost and
 * Virtualizer have no adjustable strength and its Visualizer no capture sizes. Here the equalizer
 * has five bands over -1500..1500 mB and presets Normal and Rock that set the band levels, the
 * knob effects have strength, and SESSIONS keeps each effect's session. Set with @Config(shadows).
 */
package host;

import static android.media.audiofx.AudioEffect.concatArrays;
import static android.media.audiofx.AudioEffect.intToByteArray;
import static android.media.audiofx.AudioEffect.shortToByteArray;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.media.audiofx.Visualizer;
import android.os.Parcel;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowVisualizer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class DeviceAudioEffects {

    public static final Map<Object, Integer> SESSIONS = new LinkedHashMap<>();
    static final short[][] PRESETS = {{300, 0, 0, 0, 300}, {500, 300, -100, 300, 500}};

    private DeviceAudioEffects() {
    }

    /** The last effect made of that type. */
    public static <T> T last(Class<T> type) {
        T last = null;
        for (Object effect : SESSIONS.keySet()) {
            last = type.isInstance(effect) ? type.cast(effect) : last;
        }
        return last;
    }

    private static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }

    /** Parameter 0 is PARAM_STRENGTH_SUPPORTED (an int) of both knob effects; their strength is a short. */
    @Implements(AudioEffect.class)
    public static class DeviceEffect extends ShadowAudioEffect {
        @Implementation
        protected int native_setup(Object self, String type, String uuid, int priority, int session,
                                   int device, String address, int[] id, Object[] desc, Parcel source, boolean probe) {
            SESSIONS.put(((WeakReference<?>) self).get(), session);
            return AudioEffect.SUCCESS;
        }

        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            return Optional.of(ByteBuffer.wrap(key.getInt(0) == 0 ? intToByteArray(1) : shortToByteArray((short) 0)));
        }
    }

    @Implements(BassBoost.class)
    public static class DeviceBassBoost extends DeviceEffect {
    }

    @Implements(Virtualizer.class)
    public static class DeviceVirtualizer extends DeviceEffect {
    }

    @Implements(Equalizer.class)
    public static class DeviceEqualizer extends DeviceEffect {
        @Override
        protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer key) {
            ByteBuffer param = buffer(key.array());
            byte[] value;
            switch (param.getInt(0)) {
                case Equalizer.PARAM_NUM_BANDS:
                    value = shortToByteArray((short) 5);
                    break;
                case Equalizer.PARAM_LEVEL_RANGE:
                    value = concatArrays(shortToByteArray((short) -1500), shortToByteArray((short) 1500));
                    break;
                case Equalizer.PARAM_CENTER_FREQ:
                    value = intToByteArray(60000 << (2 * param.getInt(4)));
                    break;
                case Equalizer.PARAM_GET_NUM_OF_PRESETS:
                    value = shortToByteArray((short) PRESETS.length);
                    break;
                case Equalizer.PARAM_GET_PRESET_NAME:
                    value = (param.getInt(4) == 0 ? "Normal\0" : "Rock\0").getBytes();
                    break;
                default:
                    value = shortToByteArray((short) 0);
            }
            return Optional.of(ByteBuffer.wrap(value));
        }

        /** A preset sets the band levels. */
        @Implementation
        @Override
        protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
            if (buffer(param).getInt(0) == Equalizer.PARAM_CURRENT_PRESET) {
                short[] levels = PRESETS[buffer(value).getShort(0)];
                for (int band = 0; band < levels.length; band++) {
                    super.native_setParameter(8, concatArrays(intToByteArray(Equalizer.PARAM_BAND_LEVEL),
                            intToByteArray(band)), 2, shortToByteArray(levels[band]));
                }
            }
            return super.native_setParameter(psize, param, vsize, value);
        }
    }

    @Implements(Visualizer.class)
    public static class DeviceVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        @Implementation
        protected int native_setup(Object self, int session, int[] id, Parcel source) {
            SESSIONS.put(((WeakReference<?>) self).get(), session);
            return Visualizer.SUCCESS;
        }
    }
}
