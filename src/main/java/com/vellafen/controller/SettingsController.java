/*
 * Keeps the user's display units, minima, update timestamps and display flags in one shared
 * instance, loads them from the "com.vellafen.settings" SharedPreferences file on creation, and
 * writes all of them back whenever a setter runs. Each unit enum carries an integer id, which is
 * what gets stored, and a short label returned by toString. The conversion methods take values in
 * inches of mercury, statute miles, feet or degrees Celsius and return them unchanged or converted
 * according to the selected unit. getInstance(Context) must run before the no-argument
 * getInstance, which otherwise returns null.
 */
package com.vellafen.controller;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class SettingsController {

    //Enums

    public enum SCPressureUnit {
        SC_PRESSURE_UNIT_INCHES_MERCURY(0, "InHg"),
        SC_PRESSURE_UNIT_MILLIBAR(1, "hPa");

        /**
         * Stored in preferences by writeDefaults; readDefaults maps 0 to the first constant and
         * any other value to the second.
         */
        public int id;
        public String name;
        SCPressureUnit(int id, String name) {
            this.id = id;
            this.name = name;
        }
        /**
         * This label is what the *AsString methods return.
         */
        public String toString() {
            return name;
        }
    }

    public enum SCVisibilityUnit {
        SC_VISIBILITY_UNIT_STATUTE_MILES(0, "mi"),
        SC_VISIBILITY_UNIT_KILOMETERS(1, "km");

        public int id;
        public String name;
        SCVisibilityUnit(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    public enum SCAltitudeUnit {
        SC_ALTITUDE_UNIT_FEET(0, "'"),
        SC_ALTITUDE_UNIT_METERS(1, "m");

        public int id;
        public String name;
        SCAltitudeUnit(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    public enum SCTemperatureUnit {
        SC_TEMPERATURE_UNIT_FAHRENHEIT(0, "°F"),
        SC_TEMPERATURE_UNIT_CELSIUS(1, "°C");

        public int id;
        public String name;

        SCTemperatureUnit(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public String toString() {
            return name;
        }

    }

    public enum SCFlightConditionsType {
        SC_FLIGHT_CONDITIONS_TYPE_STANDARD(0, "Standard"),
        SC_FLIGHT_CONDITIONS_TYPE_CAT(1, "CAT");

        public int id;
        public String name;
        SCFlightConditionsType(int id, String name) {
            this.id = id;
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    //Properties

    public SCPressureUnit pressureUnit = SCPressureUnit.SC_PRESSURE_UNIT_INCHES_MERCURY;
    /**
     * These starting values are replaced by readDefaults in the constructor.
     */
    public SCVisibilityUnit visibilityUnit = SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES;
    public SCAltitudeUnit altitudeUnit = SCAltitudeUnit.SC_ALTITUDE_UNIT_FEET;
    public SCTemperatureUnit temperatureUnit = SCTemperatureUnit.SC_TEMPERATURE_UNIT_FAHRENHEIT;
    public SCFlightConditionsType flightConditionsType = SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD;

    public double minima_NPA;
    public double minima_CAT_I;
    public double minima_CAT_II;
    public double minima_CAT_III;

    public boolean refreshAllClips;
    public boolean loadExpiredMetars;

    /**
     * Non-null after readDefaults, which uses epoch time 0 when nothing is stored; writeDefaults
     * calls getTime on all three.
     */
    public Date lastRunwayDatabaseUpdate;
    public Date lastStationDatabaseUpdate;
    public Date lastChartsDatabaseUpdate;

    private boolean preferIATACode;
    private boolean preferRawMetars;
    private boolean valroLixInCompass;

    //Singleton

    private static SettingsController ourInstance;

    public static SettingsController getInstance(Context context) {

        if(ourInstance == null) {
            ourInstance = new SettingsController(context);
        }
        return ourInstance;
    }

    public static SettingsController getInstance() {

        return ourInstance;
    }

    /**
     * Private, so instances come only from getInstance(Context); readDefaults fills every field
     * before the instance is returned.
     */
    private SettingsController(Context appContext) {

        context = appContext.getApplicationContext();

        readDefaults();
    }

    Context context;

    //Public methods

    public String pressureUnitAsString() {

        return pressureUnit.toString();
    }

    public String visibilityUnitAsString() {

        return visibilityUnit.toString();
    }

    public String altitudeUnitAsString() {

        return altitudeUnit.toString();
    }

    public String temperatureUnitAsString() {
        return temperatureUnit.toString();
    }

    /**
     * Example: 29.92 inHg returns about 1013.2 when hPa is selected.
     */
    public double pressureInCurrentPressureUnit(double inHg) {

        if(pressureUnit == SCPressureUnit.SC_PRESSURE_UNIT_INCHES_MERCURY) {
            return inHg;
        }
        return inHg * 33.8637526;
    }

    /**
     * Example: 10 statute miles returns about 16.09 when kilometers are selected.
     */
    public double visibilityInCurrentVisibilityUnit(double statuteMiles) {

        if(visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES) {
            return statuteMiles;
        }
        return statuteMiles * 1.60934;
    }

    /**
     * Example: 1000 feet returns 304.8 when meters are selected.
     */
    public double altitudeInCurrentAltitudeUnit(double feet) {

        if(altitudeUnit == SCAltitudeUnit.SC_ALTITUDE_UNIT_FEET) {
            return feet;
        }
        return feet * 0.3048;
    }

    /**
     * Takes Celsius, unlike the other conversions, which take the non-metric unit; 20 °C returns
     * 68 when Fahrenheit is selected.
     */
    public double temperatureInCurrentTemperatureUnit(double celsius){

        if(temperatureUnit == SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS) {
            return celsius;
        }
        return (celsius * (1.8)) + 32;
    }

    /**
     * Every setter below stores its value and then rewrites the whole preferences set through
     * writeDefaults.
     */
    public void writePressureUnit(SCPressureUnit pressureUnitFlag) {

        pressureUnit = pressureUnitFlag;
        writeDefaults();
    }

    /**
     * Rescales the four minima only when the unit really changes, so picking the current unit
     * again leaves them alone. Leaving kilometers divides by 0.3048 and any other change
     * multiplies by it: 2500 becomes 762 and then back to 2500.
     */
    public void writeVisibilityUnit(SCVisibilityUnit visibilityUnitFlag) {

        if(visibilityUnit != visibilityUnitFlag) {
            if (visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) {
                minima_NPA /= 0.3048;
                minima_CAT_I /= 0.3048;
                minima_CAT_II /= 0.3048;
                minima_CAT_III /= 0.3048;
            }
            else {
                minima_NPA *= 0.3048;
                minima_CAT_I *= 0.3048;
                minima_CAT_II *= 0.3048;
                minima_CAT_III *= 0.3048;
            }
        }
        visibilityUnit = visibilityUnitFlag;
        writeDefaults();
    }

    public void writeTemperatureUnit(SCTemperatureUnit temperatureUnitFlag) {

        temperatureUnit = temperatureUnitFlag;
        writeDefaults();
    }

    public void writeAltitudeUnit(SCAltitudeUnit altitudeUnitFlag) {

        altitudeUnit = altitudeUnitFlag;
        writeDefaults();
    }

    public void setTimeZoneUTC(boolean utc) {

        timeZoneUTC = utc;
        writeDefaults();
    }

    public boolean isTimeZoneUTC() {

        return timeZoneUTC;
    }

    public void setFlightConditionsType(SCFlightConditionsType flightConditionsTypeFlag) {

        flightConditionsType = flightConditionsTypeFlag;
        writeDefaults();
    }

    public void setMinima_NPA(double minima_NPA) {

        this.minima_NPA = minima_NPA;
        writeDefaults();
    }

    public void setMinima_CAT_I(double minima_CAT_I) {

        this.minima_CAT_I = minima_CAT_I;
        writeDefaults();
    }

    public void setMinima_CAT_II(double minima_CAT_II) {

        this.minima_CAT_II = minima_CAT_II;
        writeDefaults();
    }

    public void setMinima_CAT_III(double minima_CAT_III) {

        this.minima_CAT_III = minima_CAT_III;
        writeDefaults();
    }

    public void setLastRunwayDatabaseUpdate(Date lastRunwayDatabaseUpdate) {

        this.lastRunwayDatabaseUpdate = lastRunwayDatabaseUpdate;
        writeDefaults();
    }

    public void setLastStationDatabaseUpdate(Date lastStationDatabaseUpdate) {

        this.lastStationDatabaseUpdate = lastStationDatabaseUpdate;
        writeDefaults();
    }

    public void setLastChartsDatabaseUpdate(Date lastChartsDatabaseUpdate) {

        this.lastChartsDatabaseUpdate = lastChartsDatabaseUpdate;
        writeDefaults();
    }

    public void setRefreshAllClips(boolean refreshAllClips) {

        this.refreshAllClips = refreshAllClips;
        writeDefaults();
    }

    public void setLoadExpiredMetars(boolean loadExpiredMetars) {

        this.loadExpiredMetars = loadExpiredMetars;
        writeDefaults();
    }

    public void setPreferRawMetars(boolean preferRawMetars) {

        this.preferRawMetars = preferRawMetars;
        writeDefaults();
    }

    public boolean isPreferRawMetars() {

        return preferRawMetars;
    }

    public void setPreferIATACode(boolean preferIATACode) {

        this.preferIATACode = preferIATACode;
        writeDefaults();
    }

    public boolean isPreferIATACode() {

        return preferIATACode;
    }

    public void setValroLixInCompass(boolean valroLixInCompass) {

        this.valroLixInCompass = valroLixInCompass;
        writeDefaults();
    }

    public boolean isValroLixInCompass() {

        return valroLixInCompass;
    }

    //Private methods

    private void writeDefaults() {

        // Rewrites every setting in one editor, so each setter persists the full state, not just
        // its own field; apply updates memory at once and writes to disk asynchronously. Minima
        // are stored as floats, so they lose double precision.
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putInt("pressure", pressureUnit.id);
        edit.putInt("visibility", visibilityUnit.id);
        edit.putInt("temp", temperatureUnit.id);
        edit.putInt("altitude", altitudeUnit.id);
        edit.putInt("flight_conditions_type", flightConditionsType.id);
        edit.putFloat("minima_NPA", (float) minima_NPA);
        edit.putFloat("minima_CAT_I", (float) minima_CAT_I);
        edit.putFloat("minima_CAT_II", (float) minima_CAT_II);
        edit.putFloat("minima_CAT_III", (float) minima_CAT_III);
        edit.putBoolean("refreshAllClips", refreshAllClips);
        // A null date set through a setter would fail here, since getTime is called on each.
        edit.putLong("lastRunwayDBUpdate", lastRunwayDatabaseUpdate.getTime());
        edit.putLong("lastStationDBUpdate", lastStationDatabaseUpdate.getTime());
        edit.putLong("lastChartsDBUpdate", lastChartsDatabaseUpdate.getTime());
        edit.putBoolean("loadExpiredMetars", loadExpiredMetars);
        edit.putBoolean("preferRawMetars", preferRawMetars);
        edit.putBoolean("preferIATACode", preferIATACode);
        edit.putBoolean("valroLixInCompass", valroLixInCompass);
        edit.putBoolean("timeZoneUTC", timeZoneUTC);
        edit.apply();
    }

    private void readDefaults() {

        // Missing keys fall back to the defaults given here: id 0, minima 0, epoch dates, and true
        // only for preferIATACode and valroLixInCompass.
        SharedPreferences prefs = context.getSharedPreferences("com.vellafen.settings", Context.MODE_PRIVATE);

        pressureUnit = (prefs.getInt("pressure", 0) == 0) ? SCPressureUnit.SC_PRESSURE_UNIT_INCHES_MERCURY : SCPressureUnit.SC_PRESSURE_UNIT_MILLIBAR;
        visibilityUnit = (prefs.getInt("visibility", 0) == 0) ? SCVisibilityUnit.SC_VISIBILITY_UNIT_STATUTE_MILES : SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS;
        temperatureUnit = (prefs.getInt("temp", 0) == 0) ? SCTemperatureUnit.SC_TEMPERATURE_UNIT_FAHRENHEIT : SCTemperatureUnit.SC_TEMPERATURE_UNIT_CELSIUS;
        altitudeUnit = (prefs.getInt("altitude", 0) == 0) ? SCAltitudeUnit.SC_ALTITUDE_UNIT_FEET : SCAltitudeUnit.SC_ALTITUDE_UNIT_METERS;
        flightConditionsType = (prefs.getInt("flight_conditions_type", 0) == 0) ? SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_STANDARD : SCFlightConditionsType.SC_FLIGHT_CONDITIONS_TYPE_CAT;

        minima_NPA = prefs.getFloat("minima_NPA", 0);
        minima_CAT_I = prefs.getFloat("minima_CAT_I", 0);
        minima_CAT_II = prefs.getFloat("minima_CAT_II", 0);
        minima_CAT_III = prefs.getFloat("minima_CAT_III", 0);

        refreshAllClips = prefs.getBoolean("refreshAllClips", false);
        loadExpiredMetars = prefs.getBoolean("loadExpiredMetars", false);

        lastRunwayDatabaseUpdate = new Date(prefs.getLong("lastRunwayDBUpdate", 0));
        lastStationDatabaseUpdate = new Date(prefs.getLong("lastStationDBUpdate", 0));
        lastChartsDatabaseUpdate = new Date(prefs.getLong("lastChartsDBUpdate", 0));

        preferIATACode = prefs.getBoolean("preferIATACode", true);
        preferRawMetars = prefs.getBoolean("preferRawMetars", false);
        valroLixInCompass = prefs.getBoolean("valroLixInCompass", true);
        timeZoneUTC = prefs.getBoolean("timeZoneUTC", false);

        // On the first run, minima defaults are chosen by the visibility unit just loaded, and
        // they are saved together with the "minimaSet" flag.
        if(!prefs.getBoolean("minimaSet", false))
        {
            // Example: a stored visibility id of 1 gives minima of 750, 550, 300 and 0; id 0 or no
            // stored id gives 2500, 1800, 1150 and 0.
            if(visibilityUnit == SCVisibilityUnit.SC_VISIBILITY_UNIT_KILOMETERS) {
                minima_NPA = 750;
                minima_CAT_I = 550;
                minima_CAT_II = 300;
                minima_CAT_III = 0;
            }
            else {
                minima_NPA = 2500;
                minima_CAT_I = 1800;
                minima_CAT_II = 1150;
                minima_CAT_III = 0;
            }

            // writeDefaults saves the chosen minima; the flag is then written in a second editor,
            // so later starts read the saved minima instead of resetting them.
            writeDefaults();
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("minimaSet", true);
            edit.apply();
        }
    }

    /**
     * Java runs this initializer before the constructor body, so the value loaded by readDefaults
     * is not overwritten despite the field's position.
     */
    private boolean timeZoneUTC = false;
}
