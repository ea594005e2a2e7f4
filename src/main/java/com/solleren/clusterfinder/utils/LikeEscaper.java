package com.solleren.clusterfinder.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class LikeEscaper {
    /**
     * Maps 1 to "A" and 26 to "Z". Any value outside 1..26 returns null, not an empty string.
     */
    public static String indexToLetter(int i) {
        String s = null;
        if(i>0&& i<27) {
            s = String.valueOf((char)(i+65-1));
        }
        return s;
    }

    public static String join(String delim, Collection<String> strs)
    {
            // This modifies the caller's collection, so it must be mutable. Empty and null entries
            // are dropped before joining, so join(",", [a, "", b]) gives "a,b", not "a,,b".
            strs.removeAll(Arrays.asList("", null));
            if(strs.size()==0) {
                return "";
            }

            if(strs.size()==1) {
                return strs.iterator().next();
            }

            if(strs.size()>1) {
                StringBuilder sb = new StringBuilder();
                Iterator<String> it = strs.iterator();
                sb.append(it.next());

                while (it.hasNext()) {
                    sb.append(delim);
                    sb.append(it.next());
                }
                return sb.toString();
            }
            return "";
    }

    public static String join(String delim, String[] strs)
    {
        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size
        // and the removeAll in join would throw on it. The caller's array is left unchanged.
        return join(delim, new ArrayList<>(Arrays.asList(strs)));
    }

    /**
     * Case-insensitive inverse of indexToLetter: 'a' and 'A' give 1, 'z' and 'Z' give 26. Any
     * other character gives 0.
     */
    public static int letterIndex(char c) {
        int i = 0;
        if (c <= 'z' & c >= 'a') {
            i = (c - 96);
        }
        if (c <= 'Z' & c >= 'A') {
            i = (c - 64);
        }
        return i;
    }

    /**
     * Reads raw bytes up to '\n' or end of stream and drops the '\n'. A preceding '\r' is kept. An
     * empty line also returns null, the same as end of stream.
     */
    public static String readLine(InputStream input) throws IOException {
        byte[] buffer = new byte[1024];
        int position = 0;
        int c;
        while (true) {
            c = input.read();
            if (c == '\n' || c < 0) break;
            buffer[position++] = (byte) c;
            // The buffer doubles when full (1024, 2048, 4096), so line length has no fixed limit.
            if (position == buffer.length) buffer = Arrays.copyOf(buffer, position * 2);
        }
        if (position == 0) return null;
        // Bytes are decoded only after the whole line is read, so multi-byte UTF-8 characters are
        // never split.
        return new String(Arrays.copyOf(buffer, position), "UTF-8");
    }

    /**
     * Wrap a single line of text.
     *
     * Existing line breaks are not removed, so if you want replacement of line breaks
     * (like "\n" for example), be sure to remove them first, so you can combine multiple
     * paragraphs in the same string.
     *
     * @param original the original line of text
     * @param lineLength the length you want to set as limit
     * @return the original string if it's shorter than lineLength or a wrapped one if it's longer
     */
    public static String wrapText(String original, int lineLength)
    {
        if( original.length() <= lineLength )
        {
            return original;
        }

        StringBuffer wrappedLine = new StringBuffer();
        StringBuffer currentWord = new StringBuffer();
        StringBuffer currentLine = new StringBuffer();
        char[] chars = original.toCharArray();

        for( int i = 0; i < chars.length; i++ ) {
             // Append currentChar
            currentWord.append( chars[i] );

            // If currentChar is a space we have a word
            if( chars[i] == ' ') {
                // First make sure the whole word fits current line else append whole word to next line
                int currentWordLgth = currentWord.length();
                // Each word carries its trailing space, so that space counts toward lineLength. A
                // word is never split; one longer than lineLength ends up on its own line, over
                // the limit.
                if( currentLine.length() + currentWordLgth > lineLength ) {
                    // Current word does not fit on current line
                    // So append current line to wrapped line without word wrap at the end
                    if( wrappedLine.length() != 0 ) {
                        wrappedLine.append("\n");
                    }
                    wrappedLine.append(currentLine.toString());
                     // Empty current line
                    currentLine.delete( 0, currentLine.length() );
                }

                // Current word fits
                // So append current word to current line
                currentLine.append(currentWord);
                 // Empty current word
                currentWord.delete( 0, currentWord.length() );
            }
        }

        // Append last word to current line
        if( currentWord.length() > 0 ) {
            int currentWordLgth = currentWord.length();
            if( currentLine.length() + currentWordLgth > lineLength ) {
                // Current word does not fit on current line so don't append word but just word wrap
                if( wrappedLine.length() != 0 ) {
                    wrappedLine.append("\n");
                }
                wrappedLine.append( currentLine.toString() );
                currentLine.delete( 0, currentLine.length() );
            }
            currentLine.append( currentWord );
        }

        // Append current line to wrapped line without word wrap at the end
        if( currentLine.length() > 0 ) {
            if( wrappedLine.length() != 0 ) {
                wrappedLine.append("\n");
            }
            wrappedLine.append( currentLine.toString() ); // <-- No word wrap, because we add the remains of a smaller than lineSize line
        }

        return wrappedLine.toString();
    }

    /**
     * Puts the escape character in front of each of ! % _ [ ] for use in a LIKE ... ESCAPE clause.
     * For example, escapeSpecial("50%_a", '!') gives "50!%!_a". Each replace makes a single pass,
     * so the escape characters it inserts are not escaped again.
     */
    public static String escapeSpecial(String original, char special) {
        return original
                .replace("!", special + "!")
                .replace("%", special + "%")
                .replace("_", special + "_")
                .replace("[", special + "[")
                .replace("]", special + "]");
    }

    /**
     * On failure this prints the error and returns an immutable empty list, so callers cannot add
     * to the result.
     */
    public static List<String> readAllLines(String file) {
        List<String> result = Collections.emptyList();
        try {
            result = Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * On IOException this returns an empty ArrayList.
     */
    public static List<String> readLines(String file) {
        List<String> result = new ArrayList<>();
        try(BufferedReader br = Files.newBufferedReader(Paths.get(file))) {

            // read line by line
            result = br.lines().collect(Collectors.toList());

        } catch (IOException e) {

            e.printStackTrace();
        }
        return result;
    }

    /**
     * Every line gets "\n" appended, so "\r\n" endings become "\n" and a non-empty file always
     * ends with "\n". An empty file gives "".
     */
    public static String readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        BufferedReader reader = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        String        string  = reader.readLine();

        StringBuilder sb = new StringBuilder();
        while (string != null)
        {
            sb.append(string).append("\n");
            string = reader.readLine();
        }
        reader.close();
        input.close();
        return sb.toString();
    }
}
