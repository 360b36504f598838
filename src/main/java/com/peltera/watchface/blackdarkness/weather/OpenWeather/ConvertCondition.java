package com.peltera.watchface.blackdarkness.weather.OpenWeather;

/**
 * Maps OpenWeather condition ids to icon codes. 3200 is the do-not-show value.
 */
public class ConvertCondition {

    /**
     * Every range is inclusive and no two overlap, so branch order does not change the result.
     */
    public static int ConvertConditionResult (int conditions_id) {

        if (200 <= conditions_id && conditions_id <= 232){
            // Condition ids 200...232 are different levels of thunderstorm
            return 4;
        } else if (300 <= conditions_id && conditions_id <= 321) {
            // Drizzle
            return 9;
        } else if ((500 <= conditions_id && conditions_id <= 501) || (520 <= conditions_id && conditions_id <= 521)) {
            // Light rain and Shower rain
            return 11;
        } else if ((502 <= conditions_id && conditions_id <= 504) || (522 <= conditions_id && conditions_id <= 531)) {
            // Heavy rain and Heavy shower rain
            return 12;
        } else if (conditions_id == 511) {
            // Freezing rain
            return 10;
        } else if (conditions_id == 600) {
            // Light Snow
            return 14;
        } else if (conditions_id == 601) {
            // Snow
            return 16;
        } else if (conditions_id == 602) {
            // Heavy Snow
            return 41;
        } else if (611 <= conditions_id && conditions_id <= 612) {
            // Sleet
            return 8;
        } else if (615 <= conditions_id && conditions_id <= 619) {
            // Rain and snow
            return 5;
        } else if (conditions_id == 620) {
            // Snow
            return 5;
        } else if (621 <= conditions_id && conditions_id <= 622) {
            // Shower snow
            return 46;
        } else if (701 <= conditions_id && conditions_id <= 771) {
            // Mist, mist and heavy mist
            return 15;
        } else if (conditions_id == 781) {
            // tornado
            return 2;
        } else if (conditions_id == 800) {
            // Clear skies
            return 32;
        } else if (801 <= conditions_id && conditions_id <= 804) {
            // Clouds
            return 44;
        } else if (900 <= conditions_id && conditions_id <= 902) {
            // Tornado, hurricane, tropical storm
            return 2;
        } else if (conditions_id == 903){
            // Cold
            return 25;
        } else if (conditions_id == 904) {
            //Hot
            return 36;
        } else if (conditions_id == 905) {
            //Windy
            return 24;
        } else if (conditions_id == 906) {
            // Hail
            return 17;
        } else if (conditions_id == 951) {
            // Calm
            return 44;
        } else if (952 <= conditions_id && conditions_id <= 955) {
            // Breeze
            return 20;
        } else if (conditions_id == 956) {
            // windy
            return 24;
        } else if (957 <= conditions_id && conditions_id <= 959) {
            // Gale of tropical storm
            return 24;
        } else if (conditions_id == 960) {
            // storm
            return 37;
        } else if (conditions_id == 961 || conditions_id == 962) {
            // Typhoon
            return 2;
        } else {

            //if no icon matches the condition, use the do-not-show value 3200
            return 3200;

        }
    }

}
