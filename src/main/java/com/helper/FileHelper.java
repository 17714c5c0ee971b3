/*
 * Static helpers for plain-text files: one writes a string into an app-private file, and the
 * readers load an app-private file or a raw resource line by line and rejoin the lines with \n.
 * Each array reader calls the matching text reader and splits its result into lines, so both pairs
 * share the same line and error handling.
 */
package com.helper;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class FileHelper {
    protected FileHelper() {
    }

    public static void writeToFile (String filename, String content, Context context) {
        try {
            // Mode 0 is Context.MODE_PRIVATE, so an existing file is replaced rather than appended
            // to; getBytes uses the platform default charset.
            FileOutputStream fOut = context.openFileOutput(filename, 0);
            fOut.write(content.getBytes());
            fOut.close();
        } catch (Exception e) {
            // Failures are only printed, so callers cannot tell whether the write happened.
            e.printStackTrace();
        }
    }

    public static String readFromFile(String filename, Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            InputStream inputStream = context.openFileInput(filename);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;

                // readLine drops \n, \r or \r\n, so "a\r\nb\n" becomes "a\nb" once the trailing \n
                // is removed below; an empty file yields "".
                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString).append("\n");
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                inputStream.close();
            }
        } catch (IOException e) {
            // This includes a missing file, which openFileInput reports as FileNotFoundException.
            return null;
        }

        return stringBuilder.toString();
    }

    public static String readFromFile(int resource, Context context) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // A missing resource id throws Resources.NotFoundException, which is not an
            // IOException and so escapes this method.
            InputStream inputStream = context.getResources().openRawResource(resource);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString;

                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString).append("\n");
                }

                if (stringBuilder.length() > 0) {
                    stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                }
                inputStream.close();
            }
        } catch (IOException e) {
            return null;
        }

        return stringBuilder.toString();
    }

    public static String[] readArrayFromFile(String filename, Context context) {
        try {
            String fileResult = FileHelper.readFromFile(filename, context);

            if (fileResult != null) {
                // split drops trailing empty strings: "a\n\nb" gives [a, , b], while "" gives one
                // empty element.
                return fileResult.split("\n");
            }

            // null means the read failed with an IOException.
            return null;
        } catch (Exception e) {
            return new String[] {};
        }
    }

    public static String[] readArrayFromFile(int resource, Context context) {
        try {
            String fileResult = FileHelper.readFromFile(resource, context);

            if (fileResult != null) {
                return fileResult.split("\n");
            }

            return null;
        } catch (Exception e) {
            // Reached when readFromFile(int) throws an unchecked exception, such as a missing
            // resource; that failure gives an empty array rather than null.
            return new String[] {};
        }
    }
}
