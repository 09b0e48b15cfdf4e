/*
 * Gathers independent static helpers for activities: clearing notifications, showing the
 * connection error dialog, turning files, drawables and bitmaps into bytes, parsing server UTC
 * times and formatting dates relative to today for chat lists and last-seen labels, probing a
 * recording sample rate, hiding the keyboard, parsing bracketed number lists, scaling and
 * JPEG-encoding bitmaps, saving a response body to disk, and resolving a font and a FileProvider
 * URI. The methods hold no shared state. The only chain of calls is the bitmap path, where
 * scaleJpegBitmap calls toJpegBytes, which calls scaleBitmap before compressing.
 */
package app.util;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.lantafen.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import okhttp3.ResponseBody;

import app.dialog.ConnectionErrorDialog;

public class AppUtils {

    public static void cancelNotifications(Activity activity) {
        Context context = activity.getApplicationContext();
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Clears every notification this app has posted, not only those of the given activity.
        notificationManager.cancelAll();
    }

    public static void showDialog(Activity activity, int mode) {
        // The listed exceptions are swallowed so that showing the dialog on a finishing or
        // detached activity does nothing instead of crashing. A ClassCastException from a
        // non-FragmentActivity is not among them and still propagates.
        try {
            new ConnectionErrorDialog()
                    .withMode(mode)
                    .withListener(new ConnectionErrorDialog.ConnectionErrorListener() {
                        @Override
                        public void onCancel() {
                            // Cancel closes the calling activity; reload recreates it so that its
                            // loading starts again.
                            activity.finish();
                        }

                        @Override
                        public void onReload() {
                            activity.recreate();
                        }
                     })
                    .showIfAlive((FragmentActivity) activity);

        } catch (IllegalStateException | WindowManager.BadTokenException | NullPointerException e) {
            /* intentionally do nothing */
        }
    }

    public static byte[] readFileBytes(File file) {
        // The array is sized once from the file length, and a single read fills it; if an
        // IOException occurs, the array is still returned, holding whatever was read before the
        // failure.
        byte[] bytes = new byte[(int)file.length()];
        try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
            bis.read(bytes, 0, bytes.length);
        } catch (IOException e) {
            /* intentionally do nothing */
        }
        return bytes;
    }

    public static byte[] drawableToBytes(Drawable drawable) throws ClassCastException {
        // Only a BitmapDrawable can be converted; any other drawable makes this cast throw the
        // declared ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG quality, so the size of the bytes follows the bitmap's
        // pixels rather than any extra compression.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bytes = baos.toByteArray();
        try {
            baos.close();
        } catch (IOException e) {
            /* intentionally do nothing */
        }
        return bytes;
    }

    public static String getLanguageCode() {
        // Only Turkish and German are passed through; every other device language, for example
        // "fr", maps to "en".
        String code = Locale.getDefault().getLanguage();

        if (code.equals("tr")) {
            return code;
        } else if (code.equals("de")) {
            return code;
        } else {
            return "en";
        }
    }

    /**
     * Server times are UTC strings such as "2024-05-01T12:34:56.000Z": "T" becomes a space and the
     * first 19 characters are read. Null when those characters do not parse; a null text throws
     * NullPointerException and one shorter than 19 characters StringIndexOutOfBoundsException.
     */
    public static Date parseServerTime(String time) {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            // Reading in UTC makes the Date the true instant the server meant; the formatters
            // below then show it in the device's own zone.
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return simpleDateFormat.parse(time.replaceAll("T", " ").substring(0, 19));
        } catch (ParseException ignore) {
            return null;
        }
    }

    public static String formatChatDate(Activity activity, Date date) {
        String result = "";

        try {
            Date currentDate = Calendar.getInstance().getTime();

            // Formatting both dates to a day string and parsing that back yields each day's local
            // midnight, so the subtraction counts calendar days rather than elapsed 24-hour spans.
            // For example, 23:50 on one day against 00:10 on the next gives 1, or "yesterday".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String dateDay = sdf.format(date);
            String currentDay = sdf.format(currentDate);

            Date dateMidnight = sdf.parse(dateDay);
            Date currentMidnight = sdf.parse(currentDay);
            long diff = currentMidnight.getTime() - dateMidnight.getTime();
            long datediff = diff / (24 * 60 * 60 * 1000L);

            // A date on a later day than today gives a negative count and falls through to the
            // full-date branch. Counts of 2 to 6 show the weekday name.
            if (datediff == 0) {
                boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
                sdf.applyPattern(is24 ? "HH:mm" : "hh:mm aa");
                result = sdf.format(date);

            } else if (datediff == 1) {
                result = activity.getString(R.string.yesterday);

            } else if ((datediff > 1) && (datediff < 7)) {
                sdf.applyPattern("EEEE");
                result = sdf.format(date);

            } else {
                // e.g. January 12 2018
                sdf.applyPattern("MMMM d yyyy");
                result = sdf.format(date);
            }

        } catch (ParseException e) {
            /* intentionally do nothing */
        }
        // Empty when one of the day strings fails to parse back.
        return result;
    }

    public static String formatLastSeen(Activity activity, Date date) {
        String result = "";
        Date currentDate = Calendar.getInstance().getTime();

        long diff = currentDate.getTime() - date.getTime();
        // Anything from 0 to 10 whole minutes ago shows as online; a date in the future gives a
        // negative count and skips this check.
        long minutes = diff / (60 * 1000);

        if (minutes >= 0 && minutes <= 10) {
            return activity.getString(R.string.online);
        }

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String dateDay = sdf.format(date);
            String currentDay = sdf.format(currentDate);


            Date dateMidnight = sdf.parse(dateDay);
            Date currentMidnight = sdf.parse(currentDay);
            // Uses the same midnight-to-midnight day count as formatChatDate, but every branch
            // also adds the time of day through a localized template.
            long midnightDiff = currentMidnight.getTime() - dateMidnight.getTime();
            long datediff = midnightDiff / (24 * 60 * 60 * 1000L);

            if (datediff == 0) {
                // same day
                boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
                sdf.applyPattern(is24 ? "HH:mm" : "hh:mm aa");
                result = String.format(activity.getString(R.string.last_seen_today_at_x),
                        sdf.format(date));

            } else if (datediff == 1) {
                // yesterday
                boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
                sdf.applyPattern(is24 ? "HH:mm" : "hh:mm aa");
                result = String.format(activity.getString(R.string.last_seen_yesterday_at_x),
                        sdf.format(date));

            } else if ((datediff > 1) && (datediff < 7)) {
                // within the last week: weekday x at time y
                sdf.applyPattern("EEEE");
                // The weekday name is taken before the pattern is switched to a time, because the
                // same formatter is reused for both arguments of last_seen_x_at_y.
                String time = sdf.format(date);
                boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
                sdf.applyPattern(is24 ? "HH:mm" : "hh:mm aa");
                result = String.format(activity.getString(R.string.last_seen_x_at_y), time,
                        sdf.format(date));

            } else {
                // e.g. January 12 2018 with time
                boolean is24 = android.text.format.DateFormat.is24HourFormat(activity);
                sdf.applyPattern("MMMM d yyyy " + (is24 ? "HH:mm" : "hh:mm aa"));
                result = String.format(activity.getString(R.string.last_seen_x), sdf.format(date));
            }

        } catch (ParseException e) {
            /* intentionally do nothing */
        }

        return result;
    }

    public static int findRecordSampleRate() {
        // Rates are tried from highest to lowest. getMinBufferSize returns a negative error code
        // for an unsupported combination, so the first positive result wins, and 0 means none of
        // the four works.
        int[] sampleRates = { 22050, 16000, 11025, 8000 };
        for (int sampleRate : sampleRates) {
            int buffer = AudioRecord.getMinBufferSize(sampleRate,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (buffer > 0) {
                Log.w("Record sampling rate: ", String.valueOf(sampleRate));
                return sampleRate;
            }
        }
        return 0;
    }

    public static void hideKeyboard(Activity activity) {
        // The window token of the root content view is enough to hide the keyboard, whichever view
        // currently has focus.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager)
                    activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    public static List<Integer> toIntegerList(JsonArray jsonArray) {
        List<Integer> result = new ArrayList<>();
        for (JsonElement jsonElement : jsonArray) {
            // Each element must be a JSON number, or getAsInt throws.
            result.add(jsonElement.getAsInt());
        }
        return result;
    }

    public static void openPlayStore(Activity activity) {
        // Tries the store app's market scheme first; if no app handles it, the same listing opens
        // as a web page, and that second start is not guarded.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=com.lantafen"));
            activity.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.lantafen"));
            activity.startActivity(intent);
        }
    }

    public static ArrayList<Integer> parseIntList(String data) {
        ArrayList<Integer> list = new ArrayList<>();
        // Expects a bracketed, comma-separated text such as "[1, 2, 3]": the first and last
        // characters are dropped, the rest is split on commas, and each part is trimmed and
        // parsed, giving 1, 2 and 3. Any other text between the brackets, including blanks, makes
        // parseInt throw NumberFormatException, and null data throws NullPointerException.
        if (data.equals("[]")) {
            return list;
        }
        String[] strings = data
                .substring(1, data.length() - 1)
                .split(",");

        for (String var : strings) {
            list.add(Integer.parseInt(var.trim()));
        }
        return list;
    }

    public static List<Long> parseLongList(String data) {
        List<Long> list = new ArrayList<>();

        // Same rules as parseIntList, but the values are parsed as longs.
        if (data.equals("[]")) {
            return list;
        }

        String[] strings = data
                .substring(1, data.length() - 1)
                .split(",");

        for (String var : strings) {
            list.add(Long.parseLong(var.trim()));
        }
        return list;
    }


    public static Bitmap scaleJpegBitmap(Bitmap bitmap, int maxWidth, int maxHeight, int compress) {
        // Decoding the encoded bytes back into a bitmap means the result shows the JPEG quality
        // loss as well as the new size.
        byte[] data = toJpegBytes(bitmap, maxWidth, maxHeight, compress);
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    public static byte[] toJpegBytes(Bitmap bitmap, int maxWidth, int maxHeight, int compress) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Bitmap scaledBitmap = scaleBitmap(bitmap, maxWidth, maxHeight);
        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, compress, bos);
        return bos.toByteArray();
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        int orginWidth = bitmap.getWidth();
        int orginHeight = bitmap.getHeight();

        float scale;
        // Only the longer side is compared with its limit: width against maxWidth for landscape,
        // height against maxHeight for portrait and square. The image is never enlarged. For
        // example, 4000x3000 with maxWidth 1280 gives a scale of 0.32 and an output of 1280x960.
        if (orginWidth > orginHeight) {
            //Landscape
            if (orginWidth > maxWidth) {
                scale = (float) maxWidth / orginWidth;
            } else {
                // no scaling needed
                scale = 1.0f;
            }
        } else if (orginHeight > orginWidth) {
            //Portrait
            if (orginHeight > maxHeight) {
                scale = (float) maxHeight / orginHeight;
            } else {
                // no scaling needed
                scale = 1.0f;
            }
        } else {
            //Square
            if (orginHeight > maxHeight) {
                scale = (float) maxHeight / orginHeight;
            } else {
                // no scaling needed
                scale = 1.0f;
            }
        }

        // The casts truncate, so a fractional size is rounded down.
        int finalHeight = (int) (orginHeight * scale);
        int finalWidth = (int) (orginWidth * scale);

        return Bitmap.createScaledBitmap(bitmap, finalWidth, finalHeight, true);
    }

    public static boolean writeResponseToFile(ResponseBody body, String filePath) {
        try {
            File file = new File(filePath);

            InputStream inputStream = null;
            OutputStream outputStream = null;

            try {
                byte[] buffer = new byte[4096];

                inputStream = body.byteStream();
                // FileOutputStream replaces any existing file at this path.
                outputStream = new FileOutputStream(file);

                // Copies the response in 4096-byte chunks until read returns -1 at the end of the
                // stream.
                while (true) {
                    int read = inputStream.read(buffer);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
                return true;

            } catch (IOException e) {
                return false;

            } finally {
                // Both streams are closed on every path. An IOException while closing reaches the
                // outer catch and returns false, even after the copy itself returned true.
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            return false;
        }
    }


    public static Typeface getPtSansTypeface(Context c) {
        // Loads the bundled font resource through ResourcesCompat.
        return ResourcesCompat.getFont(c, R.font.pt_sans);
    }

    public static Uri getFileUri(Activity activity, File file) {
        // The authority must match a FileProvider declared for the app, and getUriForFile throws
        // IllegalArgumentException for a file outside that provider's configured paths.
        return FileProvider.getUriForFile(activity,
                "com.lantafen.file_provider", file);
    }
}
