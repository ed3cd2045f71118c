/*
 * Stages audio values given as ints, checks them, and writes them to the music stream and a
 * persistent system property when apply runs. It also reports current readings as JSON. Import
 * methods only store strings, and reset clears them. apply asks isDifferent first, then isValid,
 * and then calls a setter for each non-null value. Volume percent and raw index both target
 * STREAM_MUSIC, so when both are staged the index, written second, decides the result. The HDMI
 * sample rate is read from a sysfs file chosen by devInfoNorreLio.FAMILY.
 */
package com.norrelio.deviceinfo;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.norrelio.utility.ReflectionUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONArray;
import org.json.JSONObject;

public class audioSettings extends baseSettings {
    private AudioManager mAudiomanager;
    private Context mContext;
    /**
     * null means the value is not staged; apply, isDirty and isDifferent all treat null as leaving
     * that setting unchanged.
     */
    private String mAudioFs = null;
    private String mAudioVol = null;
    private String mAudioVolIndex = null;

    public audioSettings(Context context) {
        mContext = context;
        mAudiomanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        TAG = audioSettings.class.getSimpleName();
    }

    private boolean setAudioVol(String value) {
        try {
            int percent = Integer.parseInt(value);
            int maxVolume = mAudiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Integer division truncates: with a maximum of 15, a value of 50 gives index 7.
            int volume = maxVolume * percent / 100;
            mAudiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } catch(Exception e) {
            Loge("failed to set volumn, " + e);
            return false;
        }
    }

    private boolean setAudioVolIndex(String value) {
        try {
            // The value is used directly as the stream index; isValid only rejects negatives, with
            // no upper bound here.
            mAudiomanager.setStreamVolume(AudioManager.STREAM_MUSIC, Integer.parseInt(value), AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND);
            return true;
        } catch(Exception e) {
            Loge("failed to set volumn, " + e);
            return false;
        }
    }

    private int getAudioVolIndex() {
        try {
            return  mAudiomanager.getStreamVolume(AudioManager.STREAM_MUSIC);
        } catch(Exception e) {
            Loge("failed to get audio volumn, " + e);
            return -1;
        }
    }

    private int getAudioVol() {
        try {
            // Reverses setAudioVol with truncation, so index 7 of 15 reads as 46, not 50. A
            // maximum of 0 throws ArithmeticException and yields -1.
            return mAudiomanager.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 / mAudiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch(Exception e) {
            Loge("failed to get audio volumn, " + e);
            return -1;
        }
    }

    private int getAudioVolMaxIndex() {
        try {
            return  mAudiomanager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        } catch(Exception e) {
            Loge("failed to get audio volumn, " + e);
            // -1 is the failure value for these readers and ends up as-is in the exported JSON.
            return -1;
        }
    }

    private int getAudioFs() {
        String path = null;

        // Only these two families have a known file; any other family, a missing file or
        // unparsable content all read as 0.
        switch (devInfoNorreLio.FAMILY){
            case RK3188:
                path = "/sys/class/display/HDMI/audio_fs";
                break;
            case RK3288:
                path = "/sys/class/display/display0.HDMI/audio_fs";
                break;
            default:
                return 0;
        }
        File file = new File(path);
        if (!file.exists()) {
            return 0;
        }

        String result = "";
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            // An empty file makes readLine return null, and parseInt(null) then throws, so the
            // method returns 0.
            result = reader.readLine();
        } catch (Exception e) {
            Log.e(TAG, "read audio rate exception: " + e);
        }

        try {
            return Integer.parseInt(result);
        } catch (Exception e) {
            return 0;
        }
    }

    private boolean setAudioFs(String Fs) {
        // Only sets the persistent property, without checking that the rate took effect, so this
        // always reports success.
        ReflectionUtil.setSystemProperty("persist.sys.display.audio.rate", Fs);
        return true;
    }

    public boolean importAudioVol(int audioVol) {
        // Kept as text so isDifferent can compare it with Integer.toString of the live reading.
        mAudioVol = Integer.toString(audioVol);
        return true;
    }

    public boolean importAudioFs(int audioFs) {
        mAudioFs = Integer.toString(audioFs);
        return true;
    }

    public boolean importAudioVolIndex(int index) {
        mAudioVolIndex = Integer.toString(index);
        return true;
    }

    @Override
    public void reset() {
        mAudioVol = null;
        mAudioVolIndex = null;
        mAudioFs = null;
        // Staged fields are cleared before the base reset runs.
        super.reset();
    }

    @Override
    public boolean apply() {
        // When every staged value already matches the device, nothing is written and isValid is
        // not consulted, so the result is true.
        boolean different = isDifferent();
        boolean ret = true;

        if (different) {
            if (isValid()) {
                if (mAudioVol != null) {
                    // &= still runs the later setters after an earlier failure, and the overall
                    // result is false if any setter failed.
                    ret &= setAudioVol(mAudioVol);
                }
                if (mAudioVolIndex != null) {
                    ret &= setAudioVolIndex(mAudioVolIndex);
                }
                if (mAudioFs != null) {
                    ret &= setAudioFs(mAudioFs);
                }
            } else {
                ret = false;
            }
        } else {
            ret = true;
        }
        Logi("apply: " + ret);
        return ret;
    }

    private boolean isValid() {
        boolean isValid = false;

        try {
            isValid = true;

            if (mAudioVol != null) {
                int v = Integer.parseInt(mAudioVol);
                // Accepted ranges: percent 0..100 inclusive, index 0 or more, and a sample rate of
                // exactly 44100 or 48000. A non-numeric string throws and is treated as invalid.
                if (v < 0 || 100 < v) {
                    isValid = false;
                }
            }

            if (mAudioVolIndex != null) {
                int v = Integer.parseInt(mAudioVolIndex);
                if (v < 0) {
                    isValid = false;
                }
            }

            if (mAudioFs != null) {
                int sampleRate = Integer.parseInt(mAudioFs);
                if (sampleRate != 48000
                        && sampleRate != 44100) {
                    isValid = false;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }

        Logi("isValid: " + isValid);
        return isValid;
    }

    @Override
    public boolean isDirty() {
        boolean dirty = true;
        if (mAudioVol == null && mAudioFs == null && mAudioVolIndex == null) {
            dirty = false;
        } else {
            dirty = true;
        }
        Logi("isDirty: " + dirty);
        return dirty;
    }

    @Override
    public boolean isDifferent() {
        boolean different = true;
        // Unchanged only if every imported value is absent or matches the current one
        if (mAudioFs == null || mAudioFs.equals(Integer.toString(getAudioFs()))) {
            if (mAudioVol == null || mAudioVol.equals(Integer.toString(getAudioVol()))) {
                if (mAudioVolIndex == null || mAudioVolIndex.equals(Integer.toString(getAudioVolIndex()))) {
                    different = false;
                }
            }
        }
        Logi("isDifferent: " + different);
        return different;
    }

    @Override
    public JSONArray exportStatus() {
        try {
            JSONArray result = new JSONArray();
            // The status export adds the maximum index entry, which exportSettings leaves out;
            // both return null if building the JSON throws.
            result.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundLevel").put("value", getAudioVol()));
            result.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundIndex").put("value", getAudioVolIndex()));
            result.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundMaxIndex").put("value", getAudioVolMaxIndex()));
            result.put(new JSONObject().put("name", "hardware.hdmi.audio.samplingrate").put("value", getAudioFs()));

            return result;
        } catch (Exception e) {
            Loge("build JSON failed in export audio settngs, " + e);
        }
        return null;
    }

    @Override
    public JSONArray exportSettings() {
        try {
            JSONArray result = new JSONArray();
            result.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundLevel").put("value", getAudioVol()));
            result.put(new JSONObject().put("name", "hardware.audioOut.0.masterSoundIndex").put("value", getAudioVolIndex()));
            result.put(new JSONObject().put("name", "hardware.hdmi.audio.samplingrate").put("value", getAudioFs()));
            return result;
        } catch (Exception e) {
            Loge("build JSON failed in export audio settngs, " + e);
        }
        return null;
    }
}
