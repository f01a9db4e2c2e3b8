package nl.ixvodex.timeseriesserializers;

import java.io.IOException;
import java.util.TimeZone;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import nl.ixvodex.util.Period;
import nl.ixvodex.util.TimeZoneUtils;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.coverage.Geometry;
import nl.ixvodex.util.io.XmlSerializer;
import nl.ixvodex.util.timeseries.ParameterType;
import nl.ixvodex.util.timeseries.TimeSeriesContent;

/**
 * Serializer to serialize a TimeSeires document into a WaterML 2.0 document.
 * This serializer does not support (all) values that are mandatory for the
 * WaterML2.0 format.
 *
 */
public class WaterMlTimeSeriesSerializer implements XmlSerializer<TimeSeriesContent> {
	/**
	 * Procedure and parameter ids are appended directly to this base to form the xlink:href
	 * values, so it needs its trailing slash.
	 */
	private String uriString = "http://nl.ixvodex.waterml/";

	/**
	 * Cursor state shared by the private writers for one serialize call. Because it lives in
	 * fields, one instance must not serialize two documents at the same time.
	 */
	private TimeSeriesContent content = null;
	private XMLStreamWriter writer = null;
	private TimeZone timeZone = null;

	/**
	 * Method that serializes all the timeseries in the passed
	 * <tt>TimeSeriesContent</tt> to the WaterML 2.0 format. If the passed
	 * <tt>TimeSeriesContent</tt> contains multiple time series then a WaterMl
	 * document is created with one <tt>om:OM_Observation</tt> element
	 * for each timeseries in the TimeSeriesContent. If the passed
	 * <tt>TimeSeriesContent</tt> does not contain any time series then an <tt>IOException</tt>
	 * is thrown.
	 *
	 * @param content     The content of the time series from which the xml file should be formed.
	 * @param writer      The xml stream writer to write the file to.
	 * @param destination The description of the document, also used in the error message.
	 * @throws Exception                Thrown if something else goes wrong.
	 */
	public void serialize(TimeSeriesContent content, XMLStreamWriter writer, String destination) throws Exception {
		this.content = content;
		// This check runs before anything is written, so content with no series leaves the writer
		// untouched.
		if (this.content.getTimeSeriesCount() <= 0)
			throw new IOException("No TimeSeries to be Written to " + destination);
		this.writer = writer;
		// Retrieve the default time zone of the time series
		timeZone = this.content.getDefaultTimeZone();

		// Writing the document start
		writer.writeStartDocument("UTF-8", "1.0");

		// Writing the waterml Collection start element
		writer.writeStartElement("wml2", "Collection", "");
		// The namespace declarations are written as ordinary attributes on the root. Every prefix
		// used later (gml, wml2, om, xlink, sf, sams, xsi) relies on them.
		writer.writeAttribute("xmlns:gml", "http://www.opengis.net/gml/3.2");
		writer.writeAttribute("xmlns:wml2", "http://www.opengis.net/waterml/2.0");
		writer.writeAttribute("xmlns:om", "http://www.opengis.net/om/2.0");
		writer.writeAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
		writer.writeAttribute("xmlns:sf", "http://www.opengis.net/sampling/2.0");
		writer.writeAttribute("xmlns:sams", "http://www.opengis.net/samplingSpatial/2.0");
		writer.writeAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		writer.writeAttribute("xsi:schemaLocation", "http://www.opengis.net/waterml/2.0 ../waterml2.xsd");
		for (int seriesIndex = 0; seriesIndex < this.content.getTimeSeriesCount(); seriesIndex++) {

			// Selects the series that every later header, period, time and value call reads from,
			// so it must come before all of them.
			this.content.setTimeSeriesIndex(seriesIndex);

			// The description, with the location id of the first timeseries, and the metadata are
			// written once, before the first observation member.
			if (seriesIndex == 0) {
				writeElement("gml", "description", this.content.getTimeSeriesHeader().getLocationId());
				writeDocumentMetaData(destination, "delft-fews");
			}

			// Write the observation member
			writer.writeStartElement("wml2", "observationMember", "");
			// Write the "om:OM_Observation" element
			writer.writeStartElement("om", "OM_Observation", "");
			// The id includes the series index, so each observation gets a different id.
			writer.writeAttribute("gml:id", "observation_" + seriesIndex);

			// The optional children, procedure and forecast parameter, write nothing when their
			// data is absent, so the number of children varies per series.
			this.writePhenomenonTime(seriesIndex);
			this.writeResultTime(seriesIndex);
			this.writeProcedure();
			this.writeForecastParameters();
			this.writeObservedProperty();
			this.writeFeatureOfInterest();
			// writeResults steps the content time index through every time of the series and
			// leaves it on the last one.
			this.writeResults(seriesIndex);
			// End OM_Observation and observationMember
			writer.writeEndElement();
			writer.writeEndElement();
		}
		// End waterml Collection
		writer.writeEndElement();
		writer.writeEndDocument();
	}

	/**
	 * Method that translates the forecast time of the current timeseries in the
	 * TimeSeriesContent to the WaterML format. WaterML2.0 uses the name
	 * "T0 (Time of analysis)" and the role "analysisTime" to specify the time of
	 * analysis for a certain forecast.
	 *
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeForecastParameters() throws XMLStreamException {
		// Long.MIN_VALUE marks an unset forecast time. Only then is the parameter left out.
		long forecastTime = content.getTimeSeriesHeader().getForecastTime();

		// If the forecastTime is undefined then there is no forecastTime to write
		if (forecastTime == Long.MIN_VALUE)
			return;

		// Open the NamedValue:T0 (Time of analysis)
		writer.writeStartElement("om", "parameter", "");

		writer.writeStartElement("om", "NamedValue", "");

		writer.writeStartElement("om", "name", "");
		writer.writeAttribute("xlink:title", "T0 (Time of analysis)");
		writer.writeAttribute("xlink:role", "analysisTime");
		writer.writeEndElement();

		writer.writeStartElement("om", "value", "");
		writer.writeAttribute("xsi:type", "gml:TimePositionType");
		// This time, like every time in the document, is formatted in the content's default time
		// zone.
		writer.writeCharacters(XmlUtils.formatDateTime(forecastTime, timeZone));
		writer.writeEndElement();

		// Close the NamedValue:T0
		writer.writeEndElement();

		// Close the parameter element
		writer.writeEndElement();
	}

	/**
	 * Method that writes the element to the XMLWriter with a certain value.
	 *
	 * @param namespace The name space belonging to the element.
	 * @param elementName The element name of the element to be written.
	 * @param text The value of the element to ba be written to the XMLWriter.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeElement(String namespace, String elementName, String text) throws XMLStreamException {
		writer.writeStartElement(namespace, elementName, "");
		writer.writeCharacters(text);
		writer.writeEndElement();
	}

	/**
	 * Method that writes the meta data of the document to the WaterML file. The
	 * passed description is used as the <tt>gml:id</tt> of the
	 * <tt>wml2:DocumentMetadata</tt> element and the generation time of the
	 * document is determined by the time at which this method is called.
	 *
	 * @param description    The description of the file to be written. Is used for the
	 *                       <tt>gml:id</tt>.
	 * @param generationSystem The name of the systems that generated this document.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeDocumentMetaData(String description, String generationSystem) throws XMLStreamException {
		// Write the metadata
		writer.writeStartElement("wml2", "metadata", "");

		writer.writeStartElement("wml2", "DocumentMetadata", "");
		// The destination string is used as the id exactly as given, so it has to be a valid XML
		// id token for the document to validate.
		writer.writeAttribute("gml:id", description);

		// Write the current system time for when the document is generated
		String generationTime = XmlUtils.formatDateTime(System.currentTimeMillis(), timeZone);
		writeElement("wml2", "generationDate", generationTime);

		// Write the name of the system that generated this document
		if (generationSystem != null)
			writeElement("wml2", "generationSystem", generationSystem);

		writer.writeEndElement();

		writer.writeEndElement();
	}

	/**
	 * Method that writes the <tt>om:phenomenonTime</tt> element for a
	 * WaterML file. This method will set the phenomenonTime to the content
	 * period of the time series.
	 *
	 * @param seriesIndex The index of the time series, used in the id.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writePhenomenonTime(int seriesIndex) throws XMLStreamException {
		writer.writeStartElement("om", "phenomenonTime", "");
		// Writing the series time period
		this.writePeriod("series_period_" + seriesIndex, this.content.getContentPeriod());
		writer.writeEndElement();

	}

	/**
	 * Method that writes the time period and id of this time period to the
	 * XMLWriter. The <tt>gml</tt> namespace is used for the Time Period element.
	 *
	 * @param periodId The id of the time period.
	 * @param period   The time period to be written to the XMLWriter.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writePeriod(String periodId, Period period) throws XMLStreamException {
		writer.writeStartElement("gml", "TimePeriod", "");
		writer.writeAttribute("gml:id", periodId);

		String startDate = XmlUtils.formatDateTime(period.getStartTime(), timeZone);
		this.writeElement("gml", "beginPosition", startDate);

		String endDate = XmlUtils.formatDateTime(period.getEndTime(), timeZone);
		this.writeElement("gml", "endPosition", endDate);

		writer.writeEndElement();
	}

	/**
	 * Method that writes the <tt>om:resultTime</tt> element in the
	 * Waterml file. This element specifies when the result was available for
	 * use. This time is mapped to the creation time that is specified in the
	 * TimeSeriesHeader. If the creation time is undefined then the current
	 * system time is used.
	 *
	 * @param seriesIndex The index of the time series, used in the id.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeResultTime(int seriesIndex) throws XMLStreamException {
		long resultTime = this.content.getTimeSeriesHeader().getCreationTime();
		// Check if the result time is defined
		if (resultTime == Long.MIN_VALUE)
			resultTime = System.currentTimeMillis();// Result time not defined

		writer.writeStartElement("om", "resultTime", "");
		writer.writeStartElement("gml", "TimeInstant", "");
		writer.writeAttribute("gml:id", "series_available_" + seriesIndex);

		String resultTimeString = XmlUtils.formatDateTime(resultTime, timeZone);
		this.writeElement("gml", "timePosition", resultTimeString);

		writer.writeEndElement();
		writer.writeEndElement();

	}

	/**
	 * Method that writes the procedure that the qualifier ids of the
	 * timeseries are translated to. The first qualifier is translated to the
	 * WaterML element <tt>om:procedure</tt>.
	 *
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeProcedure() throws XMLStreamException {
		// If there is not at least 1 qualifier then do nothing as there is no procedure
		if (content.getTimeSeriesHeader().getQualifierCount() == 0) {
			return;
		}
		String qualifierId = content.getTimeSeriesHeader().getQualifierId(0);
		// A first qualifier equal to "unknown" counts as no procedure. Qualifiers after the first
		// are never written.
		if (qualifierId.equals("unknown")) return;// Qualifier not specified

		// This is an empty element, so the attributes below attach to it and must follow
		// immediately, before any other write.
		writer.writeEmptyElement("om", "procedure", "");
		writer.writeAttribute("xlink:href", uriString + "procedures/" + qualifierId);
		writer.writeAttribute("xlink:title", qualifierId);
	}

	/**
	 * Method that writes the parameter id's that are used in the time series of
	 * a waterml document. Additional properties of the parameter, or the
	 * parameter id itself cannot be defined as this method also does not check
	 * if the names of the parameters make sense. The parameter names will be the
	 * same as the parameter id's. If the parameter name is defined, only the parameter name title will be updated.
	 *
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeObservedProperty() throws XMLStreamException {
		// This is an empty element, so its attributes must be written before any other element or
		// text.
		writer.writeEmptyElement("om", "observedProperty", "");
		String parameterId = this.content.getTimeSeriesHeader().getParameterId();
		String parameterName = this.content.getTimeSeriesHeader().getParameterName();
		// A null parameter name falls back to the id, so the title is null only when the id is.
		if (parameterName == null)
			parameterName = parameterId;
		writer.writeAttribute("xlink:href", uriString + "parameters/" + parameterId);
		writer.writeAttribute("xlink:title", parameterName);
	}

	/**
	 * Method that writes the feature of interest for the waterml timeseries.
	 * The location id, location name and the first coordinate of the geometry
	 * that are contained in the <tt>TimeSeriesContent</tt> are written to the
	 * <tt>om:featureOfInterest</tt> element, together with the time zone
	 * offset.
	 *
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeFeatureOfInterest() throws XMLStreamException {
		writer.writeStartElement("om", "featureOfInterest", "");
		writer.writeStartElement("wml2", "MonitoringPoint", "");
		writer.writeAttribute("gml:id", content.getTimeSeriesHeader().getLocationId());

		writer.writeStartElement("sf", "parameter", "");
		writer.writeStartElement("om", "NamedValue", "");

		writer.writeEmptyElement("om", "name", "");
		writer.writeAttribute("xlink:title", "Location name");

		this.writeElement("om", "value", content.getTimeSeriesHeader().getLocationName());
		writer.writeEndElement();
		writer.writeEndElement();

		// Write the coordinates for the monitoring point
		Geometry geometry = content.getTimeSeriesHeader().getGeometry();

		writer.writeStartElement("sams", "shape", "");
		writer.writeStartElement("gml", "Point", "");
		writer.writeAttribute("gml:id", "point_" + content.getTimeSeriesHeader().getLocationId());
		writer.writeStartElement("gml", "pos", "");
		writer.writeAttribute("srsName", geometry.getGeoDatum().getName());
		writer.writeCharacters(String.format("%s %s", geometry.getX(0), geometry.getY(0)));

		// Close the "gml:pos" element
		writer.writeEndElement();
		// Close the "gml:Point" element
		writer.writeEndElement();
		// Close the "sams:shape" element
		writer.writeEndElement();

		// Write the timezone used by the monitoring point
		writer.writeStartElement("wml2", "timeZone", "");

		writer.writeStartElement("wml2", "TimeZone", "");
		// Uses the raw offset, so daylight saving is ignored and one fixed offset applies to the
		// whole series.
		String timeZoneOffset = TimeZoneUtils.getTimeZoneString(timeZone.getRawOffset());
		// Drops the first three characters, the length of "GMT", so that only the offset part is
		// written.
		timeZoneOffset = timeZoneOffset.substring("GMT".length());
		this.writeElement("wml2", "zoneOffset", timeZoneOffset);
		// Write the zone abbreviation for the timezone
		this.writeElement("wml2", "zoneAbbreviation", "GMT");
		// Close the "wml2:TimeZone" element
		writer.writeEndElement();

		// Close the "wml2:timeZone" element
		writer.writeEndElement();

		// Close the "wml2:MonitoringPoint"
		writer.writeEndElement();

		// Close the "om:featureOfInterest"
		writer.writeEndElement();
	}

	/**
	 * Method that writes the result element to the WaterML xml document.
	 * One <tt>wml2:MeasurementTimeseries</tt> element is created for each
	 * time series, containing the temporal extent, the default point metadata
	 * and a point for every time in the content.
	 *
	 * @param seriesIndex The index of the time series, used in the ids.
	 * @throws XMLStreamException Thrown if there is an error writing to the underlying stream.
	 */
	private void writeResults(int seriesIndex) throws XMLStreamException {
		// Start the waterml result
		writer.writeStartElement("om", "result", "");

		writer.writeStartElement("wml2", "MeasurementTimeseries", "");
		writer.writeAttribute("gml:id", "timeseries_" + seriesIndex);

		writer.writeStartElement("wml2", "temporalExtent", "");
		this.writePeriod("timeseries_period_" + seriesIndex, content.getContentPeriod());
		writer.writeEndElement();

		this.writeDefaultPointMetaData();

		// Every time of the content is written, including times whose value is NaN.
		for (int contentTimeIndex = 0; contentTimeIndex < this.content.getContentTimeCount(); contentTimeIndex++) {
			this.content.setContentTimeIndex(contentTimeIndex);

			writer.writeStartElement("wml2", "point", "");
			writer.writeStartElement("wml2", "MeasurementTVP", "");

			// Write the timestamp of the current value
			this.writeElement("wml2", "time", XmlUtils.formatDateTime(this.content.getTime(), timeZone));

			// Write the value
			if (Float.isNaN(this.content.getValue())) {
				// NaN is written as an empty value marked xsi:nil. Other values go through
				// Float.toString, which uses exponent form outside 10^-3 to 10^7; for example,
				// 0.0001f is written as 1.0E-4.
				writer.writeStartElement("wml2", "value", "");
				writer.writeAttribute("xsi:nil", "true");
				writer.writeEndElement();
			} else
				this.writeElement("wml2", "value", Float.toString(this.content.getValue()));
			writer.writeEndElement();
			writer.writeEndElement();
		}
		writer.writeEndElement();// </wml2:MeasurementTimeseries>

		writer.writeEndElement();// </om:result>

	}

	/**
	 * Method that writes the meta data of a measurements (see documentation at
	 * <a href="http://www.opengeospatial.org/standards/waterml" />
	 * <p>
	 * The following entries are used
	 * <ul>
	 * <li><tt>uom</tt>: the unit of measure that is used for the the
	 * measurements in the timeseries.
	 */
	private void writeDefaultPointMetaData() throws XMLStreamException {
		writer.writeStartElement("wml2", "defaultPointMetadata", "");
		writer.writeStartElement("wml2", "DefaultTVPMeasurementMetadata", "");

		// Write the unit of measure element
		writer.writeStartElement("wml2", "uom", "");
		// The unit goes into the uom attribute, not into the element text.
		writer.writeAttribute("uom", content.getTimeSeriesHeader().getUnit());
		writer.writeEndElement();

		writeInterpolationType();

		writer.writeEndElement();
		writer.writeEndElement();
	}

	/**
	 * Method that writes the interpolation type of the time series saved to the
	 * the current XMLWriter. The interpolation type indicates how the value
	 * changes between 2 timestamps and depends on the time step and the type
	 * of the parameter.
	 * <p>
	 * The following types are defined
	 * <ol>
	 * <li>When the values are non-regular a
	 * Discontinuous interpolation type is used
	 * <li>For an instantaneous value Continuous interpolation is used
	 * <li>For a mean value an AveragePrec (average of preceding interval) is used,
	 * an accumulative values an InstantTotal
	 * <li>Otherwise no interpolation type attributes are written.
	 *
	 */
	private void writeInterpolationType() throws XMLStreamException {
		writer.writeStartElement("wml2", "interpolationType", "");
		ParameterType parameterType = content.getTimeSeriesHeader().getParameterType();
		// Irregular time steps are checked first, so an irregular series is always Discontinuous,
		// whatever its parameter type.
		if (!content.getTimeSeriesHeader().getTimeStep().isRegular()) {
			writer.writeAttribute("xlink:href", "http://www.opengis.net/def/waterml/2.0/interpolationType/Discontinuous");
			writer.writeAttribute("xlink:title", "Discontinuous");
		} else if (parameterType == ParameterType.INSTANTANEOUS) {
			writer.writeAttribute("xlink:href", "http://www.opengis.net/def/waterml/2.0/interpolationType/Continuous");
			writer.writeAttribute("xlink:title", "Instantaneous");
		} else if (parameterType == ParameterType.MEAN) {
			writer.writeAttribute("xlink:href", "http://www.opengis.net/def/waterml/2.0/interpolationType/AveragePrec");
			writer.writeAttribute("xlink:title", "Average in preceding interval");
		} else if (parameterType == ParameterType.ACCUMULATIVE) {
			writer.writeAttribute("xlink:href", "http://www.opengis.net/def/waterml/2.0/interpolationType/InstantTotal");
			writer.writeAttribute("xlink:title", "Instantaneous total");
		}
		// For any other parameter type the element is closed with no attributes.
		writer.writeEndElement();
	}
}
