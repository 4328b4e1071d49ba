/* Stand-in data of the game's backend (stubs/): a small animation set of its own with solid frames, short tones made here as sounds, the pushes file and the audio ads' items; files by path under api_base. */
package backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class BackendData {

    /** Frames of the speaking animation: one per sound level */
    static final int SOUND_LEVELS = 8;

    /** Package sizes offered; the app takes the one whose height is nearest its screen's */
    private static final int[][] SIZES = {{480, 800}, {720, 1280}};

    /** Animation types: name, colour, then lists as name:frames[:sound]; the first list is primary */
    private static final String[][] TYPES = {
            {"idle", "8090a0", "stand:6", "blink:4", "look:6", "yawn:8:yawn.wav"},
            {"hello", "40a040", "hello:8:hello.wav"},
            {"speaking", "e08020", "speaking:" + SOUND_LEVELS},
            {"talking_start", "a040c0", "talking_start:4"},
            {"talking", "8020a0", "talking:6", "talking_2:6"},
            {"talking_end", "602080", "talking_end:4"},
            {"touch_head", "d03030", "touch_head:6:touch_head.wav"},
            {"touch_belly", "e070a0", "touch_belly:6:touch_belly.wav"},
            {"touch_foot", "d0c030", "touch_foot:5:touch_foot.wav"},
            {"tickle", "30b0c0", "tickle:8:tickle.wav"},
    };

    /** Touch grid of 10 x 15 cells: region name, then x, y, width, height in cells */
    private static final Object[][] REGIONS = {
            {"head", 2, 1, 6, 5},
            {"belly", 2, 6, 6, 5},
            {"feet", 1, 11, 8, 3},
    };

    private static final String[] JOKES_OPENED = {"joke_1.wav", "joke_2.wav"};
    private static final String[] JOKES_CLOSED = {"joke_3.wav", "joke_4.wav"};
    private static final String[][] JOKE_LISTS = {
            {"paid", "joke_paid_1.wav"}, {"thanks1", "thanks_1.wav"}, {"thanks2", "thanks_2.wav"}};
    /** res/values/config.xml response_phrases */
    private static final String[] RESPONSES = {"response_1.wav", "response_2.wav"};

    private static final int SAMPLE_RATE = 8000;

    private BackendData() {
    }

    /** @param base the server's own address, @param now its start time (pushes are dated from it) */
    static Map<String, byte[]> build(String base, long now) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        StringBuilder list = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AnimationPackages>\n");
        for (int[] size : SIZES) {
            String name = "animations_" + size[0] + "x" + size[1] + ".zip";
            list.append(String.format("    <AnimationPackage width=\"%d\" height=\"%d\" path=\"%s\"/>\n", size[0], size[1], name));
            files.put(name, animations(size[0], size[1]));
        }
        files.put("animations.xml", utf8(list.append("</AnimationPackages>\n")));
        files.put("sounds.zip", sounds());
        files.put("pushes.xml", pushes(now));
        byte[] ad = tone(new double[]{523, 659, 784, 1047}, 1500);
        files.put("ads/ad_1.wav", ad);
        files.put("ads/items.json", utf8("{\"parameters\":{\"showAfter\":1,\"repeatAfter\":3,\"downloadBaseUrl\":\"" + base
                + "ads/\"},\"items\":[{\"id\":\"com.example.kitchengame\",\"file\":\"ad_1.wav\",\"md5\":\"" + md5(ad)
                + "\",\"button\":{\"text\":\"Install\",\"action\":{\"campaignParameters\":\"utm_source=talkingkote\"}}}]}"));
        return files;
    }

    /** AnimationSet.xml and animations/TYPE/LIST/NNN.jpg with the listening and splash images */
    private static byte[] animations(int width, int height) {
        Map<String, byte[]> zip = new LinkedHashMap<>();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<AnimationSet>\n");
        xml.append(String.format("  <AnimationAttributes width=\"%d\" height=\"%d\" listening=\"listening.jpg\""
                + " splash=\"splash.jpg\" videoSplash=\"splash.jpg\"/>\n  <AnimationTypes>\n", width, height));
        for (String[] type : TYPES) {
            String primary = type[2].split(":")[0];
            xml.append(String.format("    <AnimationType name=\"%s\" primaryList=\"%s\">\n", type[0], primary));
            // a colour per animation, one frame file per number (all frames of one colour share it)
            byte[] frame = jpeg(width, height, Integer.parseInt(type[1], 16));
            for (int i = 2; i < type.length; i++) {
                String[] l = type[i].split(":");
                int count = Integer.parseInt(l[1]);
                xml.append(String.format("      <AnimationList name=\"%s\" count=\"%d\"%s/>\n", l[0], count,
                        l.length > 2 ? " sound=\"" + l[2] + "\"" : ""));
                for (int n = 1; n <= count; n++) {
                    zip.put(String.format("animations/%s/%s/%03d.jpg", type[0], l[0], n), frame);
                }
            }
            xml.append("    </AnimationType>\n");
        }
        xml.append("  </AnimationTypes>\n  <AnimationSequences>\n    <AnimationSequence name=\"talking\">\n")
                .append("      <Animation type=\"talking_start\"/>\n      <Animation type=\"talking\"/>\n")
                .append("      <Animation type=\"talking_end\"/>\n    </AnimationSequence>\n  </AnimationSequences>\n")
                .append("  <Gestures>\n    <Gesture name=\"touch\">\n")
                .append("      <Animation region=\"head\" type=\"touch_head\"/>\n")
                .append("      <Animation region=\"belly\" type=\"touch_belly\"/>\n")
                .append("      <Animation region=\"feet\" type=\"touch_foot\"/>\n    </Gesture>\n")
                .append("    <Gesture name=\"tickle\">\n      <Animation region=\"belly\" type=\"tickle\"/>\n")
                .append("      <Animation region=\"head\" type=\"tickle\"/>\n    </Gesture>\n  </Gestures>\n  <Regions>\n");
        for (Object[] r : REGIONS) {
            xml.append(String.format("    <Region name=\"%s\"><Rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\"/></Region>\n",
                    r[0], r[1], r[2], r[3], r[4]));
        }
        xml.append("  </Regions>\n</AnimationSet>\n");
        zip.put("animations/listening.jpg", jpeg(width, height, 0xa0c8f0));
        zip.put("animations/splash.jpg", jpeg(width, height, 0x303848));
        Map<String, byte[]> all = new LinkedHashMap<>();
        all.put("AnimationSet.xml", utf8(xml));
        all.putAll(zip);
        return zip(all);
    }

    /** sounds/sounds.json, the jokes, the response phrases and the animation sounds */
    private static byte[] sounds() {
        Map<String, byte[]> zip = new LinkedHashMap<>();
        StringBuilder json = new StringBuilder("{\"base\":[");
        String[] jokes = concat(JOKES_OPENED, JOKES_CLOSED);
        for (int i = 0; i < jokes.length; i++) {
            json.append(i > 0 ? "," : "").append(joke(jokes[i], i < JOKES_OPENED.length));
            zip.put("sounds/" + jokes[i], tone(new double[]{300 + 40 * i, 420 + 40 * i, 360 + 40 * i}, 2000 + 250 * i));
        }
        json.append("]");
        for (String[] l : JOKE_LISTS) {
            json.append(",\"").append(l[0]).append("\":[").append(joke(l[1], true)).append("]");
            zip.put("sounds/" + l[1], tone(new double[]{500, 400, 600}, 1500));
        }
        zip.put("sounds/sounds.json", utf8(json.append("}")));
        for (int i = 0; i < RESPONSES.length; i++) {
            zip.put("sounds/" + RESPONSES[i], tone(new double[]{700 - 100 * i, 550}, 1000));
        }
        double pitch = 400;
        for (String[] type : TYPES) {
            for (int i = 2; i < type.length; i++) {
                String[] l = type[i].split(":");
                if (l.length > 2) {
                    zip.put("sounds/" + l[2], tone(new double[]{pitch, pitch * 1.25}, 600));
                    pitch += 60;
                }
            }
        }
        return zip(zip);
    }

    private static String joke(String name, boolean opened) {
        return "{\"name\":\"" + name + "\",\"opened\":" + opened + "}";
    }

    /** A story push and a joke push, active from a day before start for 30 days */
    private static byte[] pushes(long now) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        String from = format.format(now - 24L * 3600 * 1000), to = format.format(now + 30L * 24 * 3600 * 1000);
        return utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<pushes>\n"
                + "  <push id=\"story_1\" type=\"SHOW_STORY\" showTime=\"12:00\" activationDate=\"" + from
                + "\" deactivationDate=\"" + to + "\">\n"
                + "    <locales default=\"en\">\n"
                + "      <locale id=\"en\"><string name=\"story_title\">A story</string>"
                + "<string name=\"story_message\">The cat has a story for you</string></locale>\n"
                + "      <locale id=\"ru\"><string name=\"story_title\">История</string>"
                + "<string name=\"story_message\">У кота есть для тебя история</string></locale>\n"
                + "    </locales>\n"
                + "    <notification title=\"@string/story_title\" message=\"@string/story_message\">\n"
                + "      <intent action=\"com.talkingcat.newjokes.ACTION_SHOW_STORY\" type=\"OPEN_APP\"/>\n"
                + "    </notification>\n  </push>\n"
                + "  <push id=\"joke_1\" type=\"OPEN_APP\" showTime=\"18:30\" activationDate=\"" + from
                + "\" deactivationDate=\"" + to + "\">\n"
                + "    <notification title=\"A new joke\" message=\"Listen to the cat's new joke\">\n"
                + "      <intent action=\"com.talkingcat.newjokes.ACTION_PLAY_JOKE\" type=\"OPEN_APP\">\n"
                + "        <extras><extra type=\"string\" key=\"extra_joke_name\" value=\"joke_3.wav\"/></extras>\n"
                + "      </intent>\n    </notification>\n  </push>\n</pushes>\n");
    }

    /** A solid colour frame as JPEG */
    private static byte[] jpeg(int width, int height, int rgb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[width];
        Arrays.fill(row, rgb);
        for (int y = 0; y < height; y++) {
            image.setRGB(0, y, width, 1, row, 0, width);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** 8 kHz 16-bit mono WAV: the pitches in turn, in syllables of 250 ms that swell and fade */
    static byte[] tone(double[] pitches, int ms) {
        int n = SAMPLE_RATE * ms / 1000;
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + 2 * n)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(2 * n);
        int syllable = SAMPLE_RATE / 4;
        double phase = 0;
        for (int i = 0; i < n; i++) {
            phase += 2 * Math.PI * pitches[(i / syllable) % pitches.length] / SAMPLE_RATE;
            double envelope = Math.sin(Math.PI * (i % syllable) / syllable);
            wav.putShort((short) (12000 * envelope * Math.sin(phase)));
        }
        return wav.array();
    }

    private static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] utf8(CharSequence s) {
        return s.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String[] concat(String[] a, String[] b) {
        String[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}
