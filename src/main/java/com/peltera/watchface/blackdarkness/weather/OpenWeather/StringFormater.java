package com.peltera.watchface.blackdarkness.weather.OpenWeather;

public class StringFormater {
    /**
     * Title-cases each space-separated word, so "heavy INTENSITY rain" gives "Heavy Intensity
     * Rain".
     */
    public static String capitalize(String line)
    {
        String[] piece = line.split(" ");
        StringBuilder  sb = new StringBuilder();
        if (piece[0].length() > 0 ){
            sb.append(Character.toUpperCase(piece[0].charAt(0)))                            // Make the first character upper case
                    .append(piece[0].subSequence(1, piece[0].length()).toString().toLowerCase());   // Append the rest of the first word in lower case

            // Change first character of following words to upper case (if more than one word in the line)
            for (int i = 1; i < piece.length; i++){
                // Every later word needs a first character, so words must be separated by single
                // spaces.
                sb.append(" ").append(Character.toUpperCase(piece[i].charAt(0)))
                        .append(piece[i].subSequence(1, piece[i].length()).toString().toLowerCase());   // Append the rest of the word in lower case
            }
        }
        return sb.toString();
    }
}
