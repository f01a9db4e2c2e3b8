/*
 * Imports time series files in the EA exchange format from configured folders into the data store,
 * as a workflow plugin started through run. run loads the import configuration and a schema
 * validator, then importData works through each configured import entry: it can validate each file
 * against the XML schema, reads plain or zipped files through writeFileToDataStore and
 * writeReaderToDataStore, then moves each file to a failed or backup folder or deletes it. Each
 * series is mapped to a configured header, snapped to the configured time step within a tolerance,
 * corrected by the local datum when one applies, and written to a time series view. Settings for
 * the current entry live in fields that these methods share, and one import status record per
 * processed entry is stored at the end.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.Validator;

import nl.ixvodex.fews.castor.ImportRun;
import nl.ixvodex.fews.castor.ImportRunComplexType;
import nl.ixvodex.fews.castor.StartTimeShiftComplexType;
import nl.ixvodex.fews.castor.TimeStampToleranceComplexType;
import nl.ixvodex.fews.system.data.DataStore;
import nl.ixvodex.fews.system.data.DataStoreException;
import nl.ixvodex.fews.system.data.config.CastorUtils;
import nl.ixvodex.fews.system.data.config.files.ConfigFile;
import nl.ixvodex.fews.system.data.config.flagConversions.FlagConversions;
import nl.ixvodex.fews.system.data.config.idmap.IdMap;
import nl.ixvodex.fews.system.data.config.region.Location;
import nl.ixvodex.fews.system.data.config.region.LocationSet;
import nl.ixvodex.fews.system.data.config.region.ModuleInstanceDescriptor;
import nl.ixvodex.fews.system.data.config.region.Parameter;
import nl.ixvodex.fews.system.data.config.region.TimeSeriesSets;
import nl.ixvodex.fews.system.data.config.unitConversions.UnitConversions;
import nl.ixvodex.fews.system.data.runs.Ensemble;
import nl.ixvodex.fews.system.data.runs.EnsembleMember;
import nl.ixvodex.fews.system.data.runs.ImportStatusStorage;
import nl.ixvodex.fews.system.data.runs.TaskRunDescriptor;
import nl.ixvodex.fews.system.data.runs.TaskRunTime;
import nl.ixvodex.fews.system.data.tables.ImportStatusData;
import nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeader;
import nl.ixvodex.fews.system.data.timeseries.FewsTimeSeriesHeaders;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesImportContentHandler;
import nl.ixvodex.fews.system.data.timeseries.TimeSeriesView;
import nl.ixvodex.fews.system.plugin.DeprecatedAbstractWorkflowPlugin;
import nl.ixvodex.fews.system.plugin.WorkflowPlugin;
import nl.ixvodex.fews.system.plugin.WorkflowPluginException;
import nl.ixvodex.util.App;
import nl.ixvodex.util.CompoundKey;
import nl.ixvodex.util.ExceptionUtils;
import nl.ixvodex.util.FileUtils;
import nl.ixvodex.util.ObjectArrayUtils;
import nl.ixvodex.util.RelativePeriod;
import nl.ixvodex.util.TimeUnit;
import nl.ixvodex.util.XmlUtils;
import nl.ixvodex.util.timeseries.TimeSeriesArray;
import nl.ixvodex.util.timeseries.TimeSeriesArrays;
import nl.ixvodex.util.timeseries.TimeStep;

import org.apache.log4j.Logger;
import org.exolab.castor.xml.ValidationException;
import org.xml.sax.SAXException;

/**
 * Import for the EA time series data exchange format
 */
@Deprecated
public class EaImport extends DeprecatedAbstractWorkflowPlugin implements WorkflowPlugin {
	private final static Logger log = Logger.getLogger(EaImport.class);

	/**
	 * Path of the schema inside the schemas jar; getValidator builds its URL from this path, and
	 * the validation warnings quote it.
	 */
	public String schemaFileName = "ea-schemas/EATimeSeriesDataExchangeFormat.xsd";

	// Validation
	private final File schemasZip = new File(App.getBinDir(), "Delft_FEWS_schemas.jar");
	/**
	 * Stays null when init cannot load the schema; validate(File) then accepts every file without
	 * checking it.
	 */
	private Validator validator;
	/**
	 * Set again for each import entry from its validate option, and false when the option is
	 * absent.
	 */
	private boolean validate;

	// Config
	private ImportRun importRun;
	/**
	 * Starts as a single NaN. It is replaced only when an import entry lists missing values, so a
	 * later entry that lists none reuses the values of the previous entry. writeReaderToDataStore
	 * passes it to each reader.
	 */
	private float[] missingValue = new float[]{Float.NaN};
	/**
	 * Vertical datum of the location of the series being written, read from the location's Z at
	 * time zero; convertDatum subtracts it from each value.
	 */
	private double localDatum;
	/**
	 * Set per series: true when the reader returned an ordnance datum array for that series
	 * header.
	 */
	private boolean hasOrdnanceDatum;
	/**
	 * Null until an import entry gives an import time zone; once set, it carries over to later
	 * entries that give none.
	 */
	private TimeZone timeZone;
	private TimeSeriesView timeSeriesView;
	private ImportStatusStorage importStatusStorage;
	/**
	 * Master controller id recorded in each import status; "none" only before run sets it.
	 */
	private String mcId = "none";
	/**
	 * Lower bound for the expiry span of the import status records.
	 */
	private long defaultExpiryTimeSpanMillis;

	// ========================================================================

	public void run(DataStore dataStore, TaskRunDescriptor taskRunDescriptor, ModuleInstanceDescriptor moduleInstanceDescriptor,
			Ensemble ensemble, ConfigFile moduleConfigFile) throws Exception {
		// Steps must stay in this order: importData needs the configuration that init unmarshals,
		// plus the view, controller id and expiry span set on the following lines.
		if (log.isDebugEnabled()) log.debug("Started EA-import " + moduleInstanceDescriptor.getName());
		super.init(dataStore, taskRunDescriptor, moduleInstanceDescriptor, ensemble, moduleConfigFile);
		init(dataStore);
		timeSeriesView = dataStore.createTimeSeriesView(taskRunDescriptor, moduleInstanceDescriptor, ensemble);
		mcId = taskRunDescriptor.getMasterControllerId();
		defaultExpiryTimeSpanMillis = dataStore.getRuns().getTimeSeriesBlobs().getDefaultExpiryTimeSpanMillis();
		importData(moduleInstanceDescriptor);
		if (log.isDebugEnabled()) log.debug("Finished EA-import " + moduleInstanceDescriptor.getName());
	}

	/**
	 * Processes each configured import entry in turn, using only the files directly in its folder.
	 * Each file goes through validation, when enabled, and then writeFileToDataStore; a failed
	 * file is counted and moved to the failed folder, or deleted when there is none. A successful
	 * file is moved to the backup folder, or deleted. An entry that is skipped early (no folder,
	 * unreadable folder, bad time series sets) leaves a null status slot, and the null slots are
	 * removed before the records are stored.
	 */
	private void importData(ModuleInstanceDescriptor moduleInstanceDescriptor) throws Exception {
		if (log.isDebugEnabled()) log.debug("Started import " + getModuleInstanceDescriptor().getName());

		ImportRunComplexType[] importRunComplexTypes = importRun.get_import();
		ImportStatusData[] importStatusDatas = new ImportStatusData[importRunComplexTypes.length];

		for (int i = 0, n = importRunComplexTypes.length; i < n; i++) {
			// Holds the start time of the entry, and is moved forward after each successful file,
			// so an entry with no successes reports the time it started.
			long lastImportTime = System.currentTimeMillis();
			String lastFileImported = "none";
			int filesImportedCount = 0;
			int filesFailedCount = 0;

			// Only a non-empty list replaces missingValue; see the field for the carry-over this
			// causes.
			if (importRunComplexTypes[i].getMissingValueCount() > 0) {
				missingValue = new float[importRunComplexTypes[i].getMissingValueCount()];
				for (int j = 0; j < missingValue.length; j++) missingValue[j] = importRunComplexTypes[i].getMissingValue(j);
			}

			String folderText = importRunComplexTypes[i].getFolder();
			if (folderText == null) {
				log.warn("EAImport.Warn: Import folder missing");
				continue;
			}
			File folder = new File(folderText);
			if (!folder.exists()) {
				log.warn("EAImport.Warn: Import folder " + folderText + " does not exist, Cannot perform EA-import " + moduleInstanceDescriptor.getName());
				continue;
			}
			// Example: for folder /import/ea with no dataFeedId configured, the status record uses
			// "ea" as its feed id.
			String dataFeedId = folder.getName(); // Default value of dataFeedId
			if (importRunComplexTypes[i].getDataFeedId() != null)
				dataFeedId = importRunComplexTypes[i].getDataFeedId();
			String directory = folder.getAbsolutePath();

            // listFiles gives null when the folder cannot be listed, and that entry then gets no
            // import status. An empty folder still records a status with zero counts. Sub folders,
            // such as a failed or backup folder inside it, are not imported.
            File[] files = folder.listFiles(File::isFile);
			if (files == null) {
				if (log.isDebugEnabled()) log.debug("No files to import in folder: " + folderText);
				continue;
			}

			// A configured failed or backup folder that does not exist is treated as absent, so
			// the affected files are deleted instead of moved.
			File failedFolder = null;
			folderText = importRunComplexTypes[i].getFailedFolder();
			if (folderText != null) {
				failedFolder = new File(folderText);
				if (!failedFolder.exists()) {
					failedFolder = null;
					log.warn("EAImport.Warn: Failed folder does not exist: " + folderText);
				}
			}

			File backupFolder = null;
			folderText = importRunComplexTypes[i].getBackupFolder();
			if (folderText != null) {
				backupFolder = new File(folderText);
				if (!backupFolder.exists()) {
					backupFolder = null;
					log.warn("EAImport.Warn: Backup folder does not exist: " + folderText);
				}
			}

			TaskRunTime runTime = getTaskRunDescriptor().getRunTime();

			TimeSeriesSets sets;
			try {
				// Invalid time series set configuration skips the whole entry: no files are read
				// or removed, and no status is recorded.
				sets = TimeSeriesSets.createForImportFromCastor(importRunComplexTypes[i].getTimeSeriesSet(),
						getRegionConfig(), getConfigFile(), runTime.getWorkflowDescriptor().getTimeZone());
			} catch (ValidationException e) {
				log.error(e.getMessage(), e);
				continue;
			}

			IdMap idMap = runTime.getIdMap(importRunComplexTypes[i].getIdMapId());

			final TimeSeriesImportContentHandler importContentHandler
					= new TimeSeriesImportContentHandler(getDataStore(), timeSeriesView);
			importContentHandler.setTimeSeriesSets(sets);
			importContentHandler.setIdMap(idMap);

			UnitConversions unitConversions = runTime.getUnitConversions(importRunComplexTypes[i].getUnitConversionsId());

			FlagConversions flagConversions = runTime.getFlagConversions(importRunComplexTypes[i].getFlagConversionsId());

            // If createToleranceMap throws, the map stays empty and every series in this entry is
            // snapped with zero tolerance, which keeps only times already on the time step.
            Map toleranceMap = new HashMap();
            try {
                toleranceMap = createToleranceMap(importRunComplexTypes[i].getTolerance());
            } catch (IOException e) {
                log.warn(e.getMessage(), e);
            }

            Map startTimeShiftMap = createStartTimeShiftMap(importRunComplexTypes[i].getStartTimeShift());

			if (importRunComplexTypes[i].getImportTimeZone() != null) {
				timeZone = CastorUtils.createTimeZoneFromCastor(importRunComplexTypes[i].getImportTimeZone());
			}

			// Reset for each entry so that one entry's validate option does not leak into the
			// next.
			if (importRunComplexTypes[i].hasValidate())
				validate = importRunComplexTypes[i].getValidate();
			else
				validate = false;

			// Only logs; the file is still counted as failed by the boolean that
			// writeFileToDataStore returns.
			ExceptionCallBack callBack = new ExceptionCallBack() {
				public void exceptionOccurred(Exception e, String filePath) {
					log.warn("EAImport.Warn: EaImport.Warning: Error importing file "+filePath+" : "+ ExceptionUtils.getMessage(e), e);
				}
			};

			for (int j = 0, m = files.length; j < m; j++) {
				boolean completelySuccessful = true;

				// A file that fails validation is never read, and is handled as failed below.
				if (validate)
					completelySuccessful = validate(files[j]);

				if (completelySuccessful) {
					completelySuccessful = writeFileToDataStore(files[j],
								importContentHandler,
								toleranceMap,
								startTimeShiftMap,
								unitConversions,
								flagConversions,
								callBack);
				}

				if (!completelySuccessful) {
					filesFailedCount++;
					if (failedFolder != null) {
						try {
							FileUtils.moveToDirectory(files[j], failedFolder, new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
						} catch (IOException e) {
							log.warn("EAImport.Warn: Could not move file to failed folder: "+ExceptionUtils.getMessage(e), e);
						}
					}
					else {
						try {
							FileUtils.delete(files[j].getAbsoluteFile());
						} catch (IOException e) {
							log.error("EAImport.Error: Could not delete file: " + e.getMessage());
						}
					}
				}
				else {
					filesImportedCount++;
					lastFileImported = files[j].getName();
					lastImportTime = System.currentTimeMillis();
					if (backupFolder != null) {
						try {
							FileUtils.moveToDirectory(files[j], backupFolder, new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
						} catch (IOException e) {
							log.warn("EAImport.Warn: Could not move file to backup folder: "+ExceptionUtils.getMessage(e), e);
						}
					}
					else {
						try {
							FileUtils.delete(files[j].getAbsoluteFile());
						} catch (IOException e) {
							log.error("EAImport.Error: Could not delete file: " + e.getMessage());
						}
					}
				}
			}

			// Example: a default of 10 days and a longest set expiry of 30 days gives a status
			// expiry of 30 days; the default applies when the sets are shorter.
			long importStatusExpiryTimeSpanMillis = Math.max(defaultExpiryTimeSpanMillis, sets.getLongestExpiryTimeSpan());

			importStatusDatas[i] = new ImportStatusData(mcId, dataFeedId, directory, lastImportTime, importStatusExpiryTimeSpanMillis,
								lastFileImported, filesImportedCount, filesFailedCount, null);
		}

		try {
			// Drops the slots of skipped entries so that addAll receives only real records; a
			// storage failure is logged, not thrown.
			importStatusDatas = ObjectArrayUtils.removeNull(importStatusDatas);
            importStatusStorage.addAll(importStatusDatas);
		} catch (DataStoreException e) {
			log.error("EAImport.Error: Error adding import status: "+ExceptionUtils.getMessage(e), e);
		}

		if (log.isDebugEnabled()) log.debug("Finished import");
	}

	/**
	 * Receives each read error with the path of the file, or of the file and zip entry, that
	 * caused it.
	 */
	private interface ExceptionCallBack {
		void exceptionOccurred(Exception e, String filePath);
	}

	/**
	 *
	 * @param file File to be read, which exists
	 * @param exceptionCallBack receives the errors that occur while reading the file
	 * @return <code>true</code> if file was read successfully, <code>false</code> otherwise
	 */
	private boolean writeFileToDataStore(File file, TimeSeriesImportContentHandler importContentHandler,
			Map toleranceMap, Map startTimeShiftMap, UnitConversions unitConversions, FlagConversions flagConversions,
			ExceptionCallBack exceptionCallBack) {

		// Returns false without opening the file, so the caller counts it as failed and moves or
		// deletes it.
		if (importContentHandler == null) {
			exceptionCallBack.exceptionOccurred(new WorkflowPluginException("Can not import file because id map is missing"),
					file.getAbsolutePath());
			return false;
		}

		boolean completelySuccessful = true;

		if (log.isDebugEnabled()) log.debug("Reading file: " + file.getAbsolutePath());

		final String fileExt = FileUtils.getFileExt(file);
		// A zip is read entry by entry from a single stream; directory entries are skipped. A
		// WorkflowPluginException from one entry marks the file failed but lets the remaining
		// entries be read. Any other exception stops the whole zip, and the message names the last
		// entry started.
		if ("zip".equalsIgnoreCase(fileExt)) {
			String zipEntryName = "";
			ZipInputStream sourceZipStream = null;
			try {
				sourceZipStream = new ZipInputStream(FileUtils.newBufferedInputStream(file, 1000000));
				try {
					ZipEntry entry;
					while ((entry = sourceZipStream.getNextEntry()) != null) {
						if (entry.isDirectory())
							continue;

						if (log.isDebugEnabled()) log.debug("Reading file: " + file.getAbsolutePath() + '/' + entry.getName());

						zipEntryName = entry.getName();

						// ZipInputStream reports an unknown entry size as -1; such an entry gets
						// the largest buffer, and entries of size zero are skipped without being
						// read. The buffer is capped at 100000 bytes.
						int bufSize = entry.getSize() == -1 ? 100000 : (int) Math.min(entry.getSize(), 100000);
						if (bufSize > 0) {
							// The no-op close keeps the shared zip stream open when the reader
							// closes its input, so getNextEntry can still reach the entries that
							// follow.
							BufferedInputStream inputStream = new BufferedInputStream(sourceZipStream, bufSize) {
								public void close() {} // override because otherwise the zipStream is closed
							};
							try {
								DeprecatedEaTimeSeriesReader eaReader = new DeprecatedEaTimeSeriesReader(inputStream, unitConversions, flagConversions, importContentHandler);
								writeReaderToDataStore(eaReader,
										importContentHandler,
										toleranceMap,
										startTimeShiftMap);
							}
							catch (WorkflowPluginException e) {
								completelySuccessful = false;
								exceptionCallBack.exceptionOccurred(e, file.getAbsolutePath() + '/' + entry.getName());
							}
						}
						// Skips any bytes of the entry that the reader left unread, so the next
						// getNextEntry starts at the following entry.
						sourceZipStream.closeEntry();

						if (log.isDebugEnabled())
							log.debug("Finished writing file to datastore: "
									+ file.getAbsolutePath() + '/' + entry.getName());
					}
				}
				finally {
					sourceZipStream.close();
				}

			} catch (Exception e) {
				completelySuccessful = false;
				// Cleanup after the failure above: errors while closing are ignored so that the
				// first error is the one reported.
				try {
					if (sourceZipStream != null) {
						sourceZipStream.closeEntry();
						sourceZipStream.close();
					}
				}
				catch (IOException e1) {
					// do nothing, error already dealt with.
				}
				exceptionCallBack.exceptionOccurred(e, file.getAbsolutePath() + '/' + zipEntryName);
			}
		}
		else {
			// A plain file gets its own reader and stream, which are closed in reverse order even
			// when writing fails.
			try {
				InputStream inputStream = FileUtils.newBufferedInputStream(file);
				try {
					DeprecatedEaTimeSeriesReader eaReader = new DeprecatedEaTimeSeriesReader(inputStream, unitConversions, flagConversions, importContentHandler);
					try {
						writeReaderToDataStore(eaReader,
								importContentHandler,
								toleranceMap,
								startTimeShiftMap);
					} finally {
						eaReader.close();
					}
				} finally {
					inputStream.close();
				}
			} catch (Exception e) {
				completelySuccessful = false;
				exceptionCallBack.exceptionOccurred(e, file.getAbsolutePath());
			}
		}
		if (log.isDebugEnabled()) log.debug("Finished writing file to datastore: " + file.getAbsolutePath());

		return completelySuccessful;
	}


	/**
	 * Reads every series from the reader and writes each one that maps to a configured header.
	 * Series are skipped when they map to no header, when their regular time step differs from the
	 * configured one, or when they are empty. Each kept series is snapped to the time step of its
	 * set, corrected for datum when needed, given the mapped header, and written. A failing series
	 * does not stop the others.
	 */
	private void writeReaderToDataStore(DeprecatedEaTimeSeriesReader eaReader,
										TimeSeriesImportContentHandler timeSeriesImportContentHandler,
										Map toleranceMap,
										Map startTimeShiftMap) throws Exception {

        // Missing values and time zone must be set before read, since the reader uses them while
        // parsing.
        eaReader.setMissingValues(missingValue);
        eaReader.setTimeZone(timeZone);
        TimeSeriesArrays timeSeriesArrays = eaReader.read();

		TimeSeriesArrays ordnanceDatumArrays = eaReader.getOrdnanceDatumArrays();

		// Counts per parameter/location pair how many non-main ensemble members have been numbered
		// in this file; it starts empty for each file.
		HashMap<CompoundKey<Parameter,Location>, Integer> ensembleMemberCount = new HashMap<CompoundKey<Parameter,Location>, Integer>(0);
		// The last series that could not be written; the other series are still written, then the
		// failure is thrown so the file counts as failed.
		Exception writeFailure = null;

		for (int i = 0, n = timeSeriesArrays.size(); i < n; i++) {
			TimeSeriesArray array = timeSeriesArrays.get(i);

			// Recomputed for each series because the field is shared by all series in the file.
			hasOrdnanceDatum = ordnanceDatumArrays.get(array.getHeader()) != null;

			FewsTimeSeriesHeaders fewsHeaders = timeSeriesImportContentHandler.createFewsHeaders(array.getHeader());

			if (fewsHeaders.isEmpty()) {
				if (log.isDebugEnabled()) log.debug("Can not map parameter and location id:" + array.getHeader().getParameterId()
						+ ':' + array.getHeader().getLocationId());
				continue;
			}

			FewsTimeSeriesHeader newKey = fewsHeaders.get(0);
			// Only regular input steps are compared; an irregular input step passes this check and
			// is snapped later by createNewArray.
			if (array.getHeader().getTimeStep().isRegular()
				&& newKey.getTimeStep().getStepMillis() != array.getHeader().getTimeStep().getStepMillis()) {
				if (log.isDebugEnabled()) log.debug("Timestep '" + array.getHeader().getTimeStep()
						+ "'  for parameter,location "
						+ array.getHeader().getParameterId()
						+ ','
						+ array.getHeader().getLocationId() + " not configured for importing.");
				continue;
			}

			// Only the first mapped header is used; the others are ignored after this error is
			// logged.
			if (fewsHeaders.size() > 1)
				log.error("EAImport.Error: EA.Import: Mapping to multiple time series not supported:" + newKey);

			if (array.size() == 0) {
				StringBuffer message = new StringBuffer();
				message.append("Array length equals zero. Location: ");
				message.append(array.getHeader().getLocationId());
				message.append(", parameter: ");
				message.append(array.getHeader().getParameterId());
				if (array.getHeader().getQualifierCount() > 0) {
					message.append(" and parameter qualifier: ");
					message.append(array.getHeader().getQualifierId(0));
				}
				if (log.isDebugEnabled()) log.debug(message);
				continue;
			}
            if (newKey == null) {
                StringBuffer message = new StringBuffer();
                message.append("Can not find key for location: '");
                message.append(array.getHeader().getLocationId());
                message.append("', parameter: '");
                message.append(array.getHeader().getParameterId());
				if (array.getHeader().getQualifierCount() > 0) {
					message.append("' and parameter qualifier: '");
					message.append(array.getHeader().getQualifierId(0));
				}
				message.append('\'');
				if (log.isDebugEnabled()) log.debug(message);
				continue;
            }

            CompoundKey<Parameter,Location> pl = new CompoundKey(newKey.getParameter(), newKey.getLocation());

			// Generate dummy ensemble members for multiple series
			if (newKey.getEnsembleMember() != EnsembleMember.MAIN) {

				// Example: three non-main series for the same parameter and location get members
				// 0, 1 and 2, all under the ensemble id of the mapped header.
				Integer count = ensembleMemberCount.get(pl);
				if (count == null) count = 0;
				String ensembleId = newKey.getEnsembleId();
				newKey = newKey.createCopyNewEnsembleMember(new EnsembleMember(ensembleId, count++));
				ensembleMemberCount.put(pl, count);
			}
			// Sets the datum for convertDatum, read from the location's position at the run's time
			// zero.
			localDatum = newKey.getLocation().getGeoPoint(super.getTaskRunDescriptor().getTime0()).getZ();

			// Pairs with no entry in either map get a tolerance of 0 ms and no start time shift.
			long tolerance = 0L;
			Object o = toleranceMap.get(pl);
			if (o != null) tolerance = ((Long) o).longValue();

            long startTimeShift = 0L;
			o = startTimeShiftMap.get(pl);
			if (o != null) startTimeShift = ((RelativePeriod) o).getRelativeStartTime();

			try {
				TimeSeriesArray newArray = createNewArray(newKey, array, tolerance);

				if (hasOrdnanceDatum) {
					newArray = convertDatum(newKey, newArray);
				}

				newArray = newArray.clone(newKey);

				// The input had values but none came within tolerance of a time step, so nothing
				// is written and a warning is logged.
				if (newArray.size() == 0 && array.size() > 0) {
					StringBuffer message = new StringBuffer();
					message.append("Could not map any time stamp of imported values to a cardinal time stamp");
					message.append(", location: " + newKey.getLocation());
					message.append(", parameter: " + newKey.getParameter());
					message.append(", FS id: " + super.getTaskRunDescriptor().getForecastingShellId());
					log.warn("EAImport.Warn: " + message);
				}
				else {
					// Only a negative shift applies. Example: a series starting at 12:00 with a
					// shift of -6 hours gets forecast time 06:00.
					if (startTimeShift < 0) {
						long externalStartTime = newArray.getStartTime() + startTimeShift;
						newArray.setForecastTime(externalStartTime);
					}

					timeSeriesView.write(newArray);
				}
			} catch (Exception e) {
				log.error(e.getMessage(), e);
				writeFailure = e;
			}
		}
		// The exception of the last failed series is rethrown as a WorkflowPluginException, which
		// marks the whole file as failed.
		if (writeFailure != null) throw new WorkflowPluginException(ExceptionUtils.getMessage(writeFailure), writeFailure);
	}

	/**
	 * Builds a copy on the time step of the set, subtracting localDatum from each value, with
	 * flags kept. Example: 12.5 with a datum of 2.0 gives 10.5. A NaN datum leaves values
	 * unchanged, and coverage arrays are rejected.
	 */
	private TimeSeriesArray convertDatum(FewsTimeSeriesHeader newKey, TimeSeriesArray array)
			throws WorkflowPluginException {

		if (array.isCoverage())
			throw new WorkflowPluginException("At present datum conversion is only valid for scalar arrays ");

		TimeSeriesArray result = new TimeSeriesArray(newKey, newKey.getTimeSeriesSet().getTimeStep(), array.size());
		for (int i = 0, n = array.size(); i < n; i++) {
			long time = array.getTime(i);
			float value = array.getValue(i);

			if (!Double.isNaN(localDatum)) value -= (float) localDatum;

			byte flag = array.getFlag(i);
			result.putValue(time, value, flag);
		}
		return result;
	}

	/**
	 * Snaps each input time to the nearest time of the set's time step, within tolerance; times
	 * outside the tolerance are dropped. When two inputs in a row snap to the same time, the one
	 * closer to it wins, and a tie keeps the earlier value. Example, hourly step, tolerance 10
	 * min: 11:55 goes to 12:00 (5 min away), 12:03 also goes to 12:00 and replaces it (3 min
	 * away), and 12:20 is dropped (20 min away).
	 */
	private TimeSeriesArray createNewArray(FewsTimeSeriesHeader newKey, TimeSeriesArray array, long tolerance)
			throws WorkflowPluginException {
		// Equal time steps return the input array itself, not a copy; the caller's clone then
		// gives it the new header.
		if (newKey.getTimeSeriesSet().getTimeStep().equals(array.getTimeStep()))
			return array;

		if (array.isCoverage()) throw new WorkflowPluginException("At present only float arrays can be imported");

		TimeSeriesArray result = new TimeSeriesArray(newKey, newKey.getTimeSeriesSet().getTimeStep(), array.size());
		long previousNewTime = 0, previousTime = 0;
		TimeStep timeStep = result.getTimeStep();
		for (int i = 0, n = array.size(); i < n; i++) {
			long time = array.getTime(i);
			long newTime = getNewTime(time, timeStep, tolerance);
			if (newTime != Long.MIN_VALUE) {
				// skip this value if the previous one mapped to the same newTime was at least as close
				if (previousNewTime == newTime && Math.abs(newTime - previousTime) <= Math.abs(newTime - time))
					continue;
				float value = array.getValue(i);
				byte flag = array.getFlag(i);
				result.putValue(newTime, value, flag);
			}
			// These are updated even for a dropped time, so only the input directly before is ever
			// compared.
			previousNewTime = newTime;
			previousTime = time;
		}

		return result;
	}

	/**
	 * Returns the time unchanged if it lies on the step, else the nearer of the neighbouring step
	 * times; a tie goes to the next time. Example, hourly: 12:30 goes to 13:00 when the tolerance
	 * is at least 30 min. Long.MIN_VALUE marks a time outside the tolerance.
	 */
	private long getNewTime(long time, TimeStep timeStep, long tolerance) {
		if (timeStep.isValidTime(time)) {
			return time;
		}

		final long nextTime = timeStep.nextTime(time);
		final long previousTime = timeStep.previousTime(time);
		final long differenceWithNext = nextTime - time;
		final long differenceWithPrevious = time - previousTime;

		final long closestTime;
		final long differenceWithClosest;
		if (differenceWithNext <= differenceWithPrevious) {
			closestTime = nextTime;
			differenceWithClosest = differenceWithNext;
		}
		else {
			closestTime = previousTime;
			differenceWithClosest = differenceWithPrevious;
		}

		return differenceWithClosest <= tolerance ? closestTime : Long.MIN_VALUE;
	}

	/**
	 * Unmarshals the import configuration into importRun and loads the schema validator. A missing
	 * schema is only logged, which leaves validation off, and the import status storage is fetched
	 * for importData.
	 */
	private void init(DataStore dataStore) throws Exception {
		importRun = (ImportRun) getConfigFile().unmarshal(ImportRun.class, getTaskRunDescriptor());

		try {
			validator = getValidator();
		} catch (SAXException e) {
			log.warn("EAImport.Warn: Can not find validation schema " + schemaFileName);
		}
		importStatusStorage = dataStore.getRunsStorage().getImportStatusStorage();
		if (log.isDebugEnabled()) log.debug("Finished EaImport: initialisation");
	}

    /**
     * Keys each configured shift by the parameter and location that the trimmed ids look up. A
     * period that fails to convert is stored as NEVER, a later entry for the same pair replaces an
     * earlier one, and a null array gives an empty map.
     */
    private Map createStartTimeShiftMap(StartTimeShiftComplexType[] startTimeShifts) {
        Map map = new HashMap();
        if (startTimeShifts == null) return map;
        for (int i = 0, n = startTimeShifts.length; i < n; i++) {
            String id = startTimeShifts[i].getParameterId().trim();
            Parameter p = getTaskRunDescriptor().getRunTime().getRegionConfig().getParameters().get(id);
            id = startTimeShifts[i].getLocationId().trim();
            Location l = getTaskRunDescriptor().getRunTime().getRegionConfig().getLocations().get(id);
            CompoundKey<Parameter, Location> pl = new CompoundKey(p, l);
			RelativePeriod relativePeriod = RelativePeriod.NEVER;
			try {
				relativePeriod = CastorUtils.createRelativePeriodFromCastor(startTimeShifts[i].getRelativePeriod());
			} catch (ValidationException e) {
				log.warn("EAImport.Warn: Error during loading of StartTimeShift map: "+ ExceptionUtils.getMessage(e), e);
			}
			map.put(pl, relativePeriod);
        }
        return map;
    }

	/**
	 * Tolerance in milliseconds is the unit length times the unit count. Example: 15 minutes gives
	 * 60000 × 15 = 900000 ms. A location set entry stores that value for each of its locations. A
	 * missing location id and set id, or an unknown set id, throws and discards the whole map.
	 */
	private Map createToleranceMap(TimeStampToleranceComplexType[] tolerance) throws IOException {
		Map map = new HashMap();
		if (tolerance == null) return map;
		for (int i = 0, n = tolerance.length; i < n; i++) {
			int multiplier = tolerance[i].getUnitCount();
			TimeUnit timeUnit = TimeUnit.get(tolerance[i].getTimeUnit().toString());

			String id = tolerance[i].getParameterId().trim();
			Parameter p = getTaskRunDescriptor().getRunTime().getRegionConfig().getParameters().get(id);
			id = tolerance[i].getLocationId();
			if (id == null) { // perform for locationSet
				String setId = tolerance[i].getLocationSetId();
				if (setId == null)
					throw new IOException("No locationId or locationSetId defined for tolerance map.");
				LocationSet locationSet = super.getRegionConfig().getLocationSets().get(setId);
				if (locationSet == null)
					throw new IOException("LocationSetId does not exist: " + setId);
				for (int j = 0, m = locationSet.size(); j < m; j++) {
					Location l = locationSet.get(j);
					CompoundKey<Parameter, Location> pl = new CompoundKey(p, l);
					map.put(pl, new Long(timeUnit.getMillis() * multiplier));
				}
			} else { // perform for single location
				Location l = getTaskRunDescriptor().getRunTime().getRegionConfig().getLocations().get(id);
				CompoundKey<Parameter, Location> pl = new CompoundKey(p, l);
				map.put(pl, new Long(timeUnit.getMillis() * multiplier));
			}
		}
		return map;
	}

	private Validator getValidator() throws SAXException {

		// Builds a jar: URL so the schema is read from inside the schemas jar in the bin
		// directory.
		Source source = new StreamSource("jar:" + schemasZip.toURI() + "!/" + schemaFileName);
		Schema schema = XmlUtils.newSchema(source);
		return schema.newValidator();
	}

	/**
	 * Returns true without reading when validation is off or no validator was loaded. For a zip,
	 * each non-empty entry is validated in turn through a stream whose close leaves the zip open,
	 * and the first failure rejects the whole file. The validator is reset before each document.
	 */
	private boolean validate(File file) {
		if (validate && validator != null) {
			if (log.isDebugEnabled()) log.debug("Validating file: " + file.getAbsolutePath());

			final String fileExt = FileUtils.getFileExt(file);
			if ("zip".equalsIgnoreCase(fileExt)) {
				try {
					ZipInputStream sourceZipStream = new ZipInputStream(FileUtils.newBufferedInputStream(file, 1000000));
					try {
						ZipEntry entry;
						while ((entry = sourceZipStream.getNextEntry()) != null) {
							if (entry.isDirectory())
								continue;

							if (log.isDebugEnabled()) log.debug("Validating file: " + file.getAbsolutePath() + '/' + entry.getName());

							int bufSize = entry.getSize() == -1 ? 100000 : (int) Math.min(entry.getSize(), 100000);
							if (bufSize > 0) {
								BufferedInputStream inputStream = new BufferedInputStream(sourceZipStream, bufSize) {
									public void close() {
										// override because otherwise the zipStream is closed
									}
								};

								StreamSource source = new StreamSource(inputStream);
								validator.reset();
								validator.validate(source);
							}
							sourceZipStream.closeEntry();

							if (log.isDebugEnabled()) log.debug("Finished validating file: " + file.getAbsolutePath() + '/' + entry.getName());
						}
					}
					finally {
						sourceZipStream.close();
					}
				} catch (Exception e) {
					log.warn("EAImport.Warn: EaImport.Warning: Validation against XML Schema: " + schemaFileName + " failed due to: "
							+ ExceptionUtils.getMessage(e), e);
					return false;
				}
			} else {
				try {
					StreamSource source = new StreamSource(FileUtils.newBufferedInputStream(file));
					validator.reset();
					validator.validate(source);
					if (log.isDebugEnabled()) log.debug("Finished validating file: " + file.getAbsolutePath());
				} catch (Exception e) {
					log.warn("EAImport.Warn: EaImport.Warning: Validation against XML Schema: " + schemaFileName +
								" failed due to: " + ExceptionUtils.getMessage(e), e);
					return false;
				}
			}
		}

		return true;
	}
}
