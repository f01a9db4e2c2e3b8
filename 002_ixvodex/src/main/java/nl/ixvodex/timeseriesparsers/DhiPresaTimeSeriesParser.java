/*
 * Reads a comma-separated export and feeds its values to a time-series content handler; the first
 * column holds a timestamp and the next 26 columns each hold one signal. The constructor fills two
 * lookup tables keyed by header column text, one giving a location and one giving a parameter.
 * parse registers the missing-value range, then parseHeader turns each header column into a header
 * alias keyed by its column index. parseValues then sends every data row through those aliases.
 * Columns whose location is the empty string are put in signalsToSkip by parseHeader and ignored
 * by parseValues, so the header must be read before any values.
 */
package nl.ixvodex.timeseriesparsers;

import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.io.LineReader;
import nl.ixvodex.util.io.TextParser;
import nl.ixvodex.util.timeseries.DefaultTimeSeriesHeader;
import nl.ixvodex.util.timeseries.TimeSeriesContentHandler;

public class DhiPresaTimeSeriesParser implements TextParser<TimeSeriesContentHandler> {

	/**
	 * Location and parameter ids written into the headers. QCAN1 and NIVC1 repeat the text of QCAN
	 * and NIVC, so each of those pairs of series differs only by location.
	 */
	public static final String AERE_AE = "AERE_AE";
	public static final String AERE_AI = "AERE_AI";
	public static final String AFOR_AE = "AFOR_AE";
	public static final String AFOR_AI = "AFOR_AI";
	public static final String APIL_AE = "APIL_AE";
	public static final String CAI_MB = "CAI_MB";
	public static final String E_01_A_01 = "E01A01";
	public static final String E_01_A_05 = "E01A05";
	public static final String E_01_A_09 = "E01A09";
	public static final String E_01_A_10 = "E01A10";
	public static final String QAL_37 = "QAL37";
	public static final String QAL_34 = "QAL34";
	public static final String QAL_32 = "QAL32";
	public static final String NEMBA_2 = "NEMBA2";
	public static final String VEMBA = "VEMBA";
	public static final String QAL_24 = "QAL24";
	public static final String QAL_22 = "QAL22";
	public static final String QALI_3 = "QALI3";
	public static final String QAL_12 = "QAL12";
	public static final String QALI_1 = "QALI1";
	public static final String PLU = "PLU";
	public static final String QENT = "QENT";
	public static final String QCAN = "QCAN";
	public static final String NIV = "NIV";
	public static final String QAFO = "QAFO";
	public static final String QCAN1 = "QCAN";
	public static final String NIVRR = "NIVRR";
	public static final String NIVR = "NIVR";
	public static final String NIVC = "NIVC";
	public static final String QA = "QA";
	public static final String QC = "QC";
	public static final String NIVC1 = "NIVC";
	public static final String NAF_2 = "NAF2";
	public static final String NAF_1 = "NAF1";

	/**
	 * Keyed by header column text, with a value of "" marking a column to skip; the constructor
	 * fills it once.
	 */
	private Map<String, String> locationMap;
	/**
	 * Keyed by the same column texts as locationMap, and gives the parameter id for each column.
	 */
	private Map<String, String> parameterMap;

	/**
	 * Each constant's name is the exact header text of one data column, because toString of an
	 * enum constant without an override returns its name. The 26 constants match the 26 columns
	 * after the time column.
	 */
	private enum Signals {
		CONDU_E01A10C197QAL37, 
		CONDU_E01A10C189QAL34, 
		CONDU_E01A10C183QAL32,
		CONDU_E01A09D166NEMBA2,
		CONDU_E01A09C167PORCE,
		CONDU_E01A09C166VEMBA,
		CONDU_E01A09C162QAL24,
		CONDU_E01A09C156QAL22,
		CONDU_E01A05C68QALI3,
		CONDU_E01A05C64QAL12,
		CONDU_E01A05C60QALI1,
		CONDU_E01A01D7PLU,
		CONDU_CAI_MB_QENT,
		CONDU_CAI_MB_QCAN,
		CONDU_CAI_MB_PACT,
		CONDU_APIL_AE_NIV,
		CONDU_AFOR_AI_QAFO,
		CONDU_AFOR_AE_QCAN,
		CONDU_AFOR_AE_NIVRR,
		CONDU_AFOR_AE_NIVR,
		CONDU_AFOR_AE_NIVC,
		CONDU_AERE_AI_QA,
		CONDU_AERE_AE_QC,
		CONDU_AERE_AE_NIVC,
		CONDU_AERE_AE_NAF2,
		CONDU_AERE_AE_NAF1
	}
	
	/**
	 * Both maps must be filled before parse, because parseHeader looks up every column in them.
	 */
	public DhiPresaTimeSeriesParser() {
		fillLocationMap();
		fillParameterMap();
	}
	
	/**
	 * Holds the column indexes whose location is "" (the PORCE and PACT columns); parseHeader
	 * fills it and parseValues reads it.
	 */
	private Set<Integer> signalsToSkip = new HashSet<Integer>();

	/**
	 * One time column plus 26 signal columns.
	 */
	private static final int NUMBER_OF_FIELDS = 27;
	@Override
	public void parse(LineReader reader, String fileName, TimeSeriesContentHandler contentHandler) throws IOException, ParseException {
		// Registers values from -999.9999 to -999 with the handler as missing, before any value is
		// set.
		contentHandler.addMissingValueRange(-999.9999f,-999);
		parseHeader(reader, contentHandler);
		parseValues(reader, contentHandler);
	}

	private void parseValues(LineReader reader, TimeSeriesContentHandler contentHandler) throws IOException {
		// read values
		final String[] fields = new String[NUMBER_OF_FIELDS];
		// readLine returns -1 at end of input; each data row is split on commas into the reused
		// fields array.
		while (reader.readLine(',', fields) != -1) {
			// Index 0 is the timestamp, so signal columns start at 1; each index selects the alias
			// that parseHeader created for that column.
			for (int i = 1;i<fields.length; i++){
				if (signalsToSkip.contains(i))
					continue;
				contentHandler.setTimeSeriesHeader(i);
				// The time is set again for each column because setTimeSeriesHeader switches to
				// another series. It is parsed from column 0 in the handler's default time zone.
				contentHandler.setTime(contentHandler.getDefaultTimeZone(), "yyyy-MM-dd HH:mm:ss", fields[0]);
				// The rejection check comes after setTime because it depends on the current time;
				// a rejected column is skipped without setting a value.
				if (contentHandler.isCurrentTimeSeriesHeaderForCurrentTimeRejected()){
					continue;
				} else {
					// '.' is the decimal separator; applyCurrentFields then stores the time and
					// value for the current series.
					contentHandler.setValue('.', fields[i]);
					contentHandler.applyCurrentFields();
				}
			}
		}
	}

	private void parseHeader(LineReader reader, TimeSeriesContentHandler contentHandler) throws IOException {
		// read header
		final String[] fields = new String[NUMBER_OF_FIELDS];
		// The first line is the header, and it must have at least 27 fields; otherwise an
		// IOException naming the file and line is thrown. For example, a 20-column header gives
		// "contains only 20 columns".
		int fieldCount = reader.readLine(',', fields);
		if(fieldCount < NUMBER_OF_FIELDS){
			throw new IOException("input file contains only "+ fieldCount +" columns. There should be " + NUMBER_OF_FIELDS+" columns  \n" +
					reader.getFileAndLineNumber());
		}
		// Each header text is looked up in both maps. For example, CONDU_AERE_AE_NAF1 in column i
		// gives location AERE_AE and parameter NAF1, and these are bound to alias i.
		for (int i = 1; i < fields.length; i++) {
			String fileColumnName = fields[i];
			String locationId= locationMap.get(fileColumnName);
			// An empty location marks a column with no wanted series: it gets no alias, and its
			// index goes into signalsToSkip.
			if (TextUtils.equals("", locationId)){
				signalsToSkip.add(i);
			}else {
				DefaultTimeSeriesHeader timeSeriesHeader = new DefaultTimeSeriesHeader(); 
				timeSeriesHeader.setParameterId(parameterMap.get(fileColumnName));
				timeSeriesHeader.setLocationId(locationId);
				contentHandler.createTimeSeriesHeaderAlias(i, timeSeriesHeader);
			}
		}
	}

	private void fillLocationMap() {
		locationMap = new HashMap<String, String>();			
		locationMap.put(Signals.CONDU_E01A10C197QAL37.toString(), E_01_A_10);
		locationMap.put(Signals.CONDU_E01A10C189QAL34.toString(), E_01_A_10);
		locationMap.put(Signals.CONDU_E01A10C183QAL32.toString(), E_01_A_10);
		locationMap.put(Signals.CONDU_E01A09D166NEMBA2.toString(), E_01_A_09);
		// PORCE and PACT map to "" in both tables, so their columns are skipped.
		locationMap.put(Signals.CONDU_E01A09C167PORCE.toString(), "");
		locationMap.put(Signals.CONDU_E01A09C166VEMBA.toString(), E_01_A_09);
		locationMap.put(Signals.CONDU_E01A09C162QAL24.toString(), E_01_A_09);
		locationMap.put(Signals.CONDU_E01A09C156QAL22.toString(), E_01_A_09);
		locationMap.put(Signals.CONDU_E01A05C68QALI3.toString(), E_01_A_05);
		locationMap.put(Signals.CONDU_E01A05C64QAL12.toString(), E_01_A_05);
		locationMap.put(Signals.CONDU_E01A05C60QALI1.toString(), E_01_A_05);
		locationMap.put(Signals.CONDU_E01A01D7PLU.toString(), E_01_A_01);
		locationMap.put(Signals.CONDU_CAI_MB_QENT.toString(), CAI_MB);
		locationMap.put(Signals.CONDU_CAI_MB_QCAN.toString(), CAI_MB);
		locationMap.put(Signals.CONDU_CAI_MB_PACT.toString(), "");
		locationMap.put(Signals.CONDU_APIL_AE_NIV.toString(), APIL_AE);
		locationMap.put(Signals.CONDU_AFOR_AI_QAFO.toString(), AFOR_AI);
		locationMap.put(Signals.CONDU_AFOR_AE_QCAN.toString(), AFOR_AE);
		locationMap.put(Signals.CONDU_AFOR_AE_NIVRR.toString(), AFOR_AE);
		locationMap.put(Signals.CONDU_AFOR_AE_NIVR.toString(), AFOR_AE);
		locationMap.put(Signals.CONDU_AFOR_AE_NIVC.toString(), AFOR_AE);
		locationMap.put(Signals.CONDU_AERE_AI_QA.toString(), AERE_AI);
		locationMap.put(Signals.CONDU_AERE_AE_QC.toString(), AERE_AE);
		locationMap.put(Signals.CONDU_AERE_AE_NIVC.toString(), AERE_AE);
		locationMap.put(Signals.CONDU_AERE_AE_NAF2.toString(), AERE_AE);
		locationMap.put(Signals.CONDU_AERE_AE_NAF1.toString(), AERE_AE);

	}

	private void fillParameterMap() {
		parameterMap = new HashMap<String, String>();
		parameterMap.put(Signals.CONDU_E01A10C197QAL37.toString(), QAL_37);
		parameterMap.put(Signals.CONDU_E01A10C189QAL34.toString(), QAL_34);
		parameterMap.put(Signals.CONDU_E01A10C183QAL32.toString(), QAL_32);
		parameterMap.put(Signals.CONDU_E01A09D166NEMBA2.toString(), NEMBA_2);
		parameterMap.put(Signals.CONDU_E01A09C167PORCE.toString(), "");
		parameterMap.put(Signals.CONDU_E01A09C166VEMBA.toString(), VEMBA);
		parameterMap.put(Signals.CONDU_E01A09C162QAL24.toString(), QAL_24);
		parameterMap.put(Signals.CONDU_E01A09C156QAL22.toString(), QAL_22);
		parameterMap.put(Signals.CONDU_E01A05C68QALI3.toString(), QALI_3);
		parameterMap.put(Signals.CONDU_E01A05C64QAL12.toString(), QAL_12);
		parameterMap.put(Signals.CONDU_E01A05C60QALI1.toString(), QALI_1);
		parameterMap.put(Signals.CONDU_E01A01D7PLU.toString(), PLU);
		parameterMap.put(Signals.CONDU_CAI_MB_QENT.toString(), QENT);
		parameterMap.put(Signals.CONDU_CAI_MB_QCAN.toString(), QCAN);
		parameterMap.put(Signals.CONDU_CAI_MB_PACT.toString(), "");
		parameterMap.put(Signals.CONDU_APIL_AE_NIV.toString(), NIV);
		parameterMap.put(Signals.CONDU_AFOR_AI_QAFO.toString(), QAFO);
		parameterMap.put(Signals.CONDU_AFOR_AE_QCAN.toString(), QCAN1);
		parameterMap.put(Signals.CONDU_AFOR_AE_NIVRR.toString(), NIVRR);
		parameterMap.put(Signals.CONDU_AFOR_AE_NIVR.toString(), NIVR);
		parameterMap.put(Signals.CONDU_AFOR_AE_NIVC.toString(), NIVC);
		parameterMap.put(Signals.CONDU_AERE_AI_QA.toString(), QA);
		parameterMap.put(Signals.CONDU_AERE_AE_QC.toString(), QC);
		parameterMap.put(Signals.CONDU_AERE_AE_NIVC.toString(), NIVC1);
		parameterMap.put(Signals.CONDU_AERE_AE_NAF2.toString(), NAF_2);
		parameterMap.put(Signals.CONDU_AERE_AE_NAF1.toString(), NAF_1);
		
	}



}
