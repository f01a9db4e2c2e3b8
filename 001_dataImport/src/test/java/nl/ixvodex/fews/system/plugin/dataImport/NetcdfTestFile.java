/*
 * Builds small NetCDF files for tests with a fluent writer. dim, var and global declare the
 * structure and attributes in define mode. write then creates the file, writes each variable's
 * remembered values and closes it, so every declaration must come before write.
 */
package nl.ixvodex.fews.system.plugin.dataImport;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import ucar.ma2.Array;
import ucar.ma2.ArrayChar;
import ucar.ma2.DataType;
import ucar.ma2.InvalidRangeException;
import ucar.nc2.NetcdfFileWriteable;

/**
 * Writes a small NetCDF test file: dimensions, variables with attributes and values, global attributes.
 */
final class NetcdfTestFile {
	private final File file;
	private final NetcdfFileWriteable writer;
	/**
	 * Holds values per variable name in declaration order until write, because data can only be
	 * written after create.
	 */
	private final Map<String, Object> values = new LinkedHashMap<>();

	NetcdfTestFile(File file) throws IOException {
		this.file = file;
		// Creates a new file at the path without prefilling the variables.
		writer = NetcdfFileWriteable.createNew(file.getPath(), false);
	}

	NetcdfTestFile dim(String name, int length) {
		writer.addDimension(name, length);
		return this;
	}

	/** Values: a java array of the type (String[] for char rows); attributes: name, value (String or Number) pairs. */
	NetcdfTestFile var(String name, DataType type, String dims, Object javaValues, Object... attributes) {
		writer.addVariable(name, type, dims);
		// Attributes come as name/value pairs. A Number value becomes a numeric attribute; any
		// other value is cast to String.
		for (int i = 0; i < attributes.length; i += 2) {
			if (attributes[i + 1] instanceof Number) writer.addVariableAttribute(name, (String) attributes[i], (Number) attributes[i + 1]);
			else writer.addVariableAttribute(name, (String) attributes[i], (String) attributes[i + 1]);
		}
		values.put(name, javaValues);
		return this;
	}

	NetcdfTestFile global(String name, Number value) {
		writer.addGlobalAttribute(name, value);
		return this;
	}

	File write() throws IOException, InvalidRangeException {
		writer.create();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			// The declared shape, e.g. time by stations, lays out the flat java array in row
			// order.
			int[] shape = writer.findVariable(entry.getKey()).getShape();
			if (entry.getValue() instanceof String[]) {
				ArrayChar chars = new ArrayChar(shape);
				String[] strings = (String[]) entry.getValue();
				// Each string fills one row of the char array, with the last dimension holding the
				// characters.
				for (int i = 0; i < strings.length; i++) chars.setString(i, strings[i]);
				writer.write(entry.getKey(), chars);
			} else {
				writer.write(entry.getKey(), Array.factory(writer.findVariable(entry.getKey()).getDataType(), shape, entry.getValue()));
			}
		}
		writer.close();
		return file;
	}
}
