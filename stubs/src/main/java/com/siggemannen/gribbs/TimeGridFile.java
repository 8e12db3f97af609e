// Stand-in for the outside library com.siggemannen.gribbs: a GRIB1/GRIB2/NetCDF grid file read through netcdf-java (edu.ucar:netcdf), streamed as one row per grid point.
package com.siggemannen.gribbs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import com.siggemannen.core.CancellationToken;
import com.siggemannen.core.storage.IResult;
import com.siggemannen.core.storage.IStorer;

import ucar.ma2.Array;
import ucar.ma2.Index;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.Variable;
import ucar.nc2.dataset.NetcdfDataset;
import ucar.nc2.units.DateUnit;

public class TimeGridFile implements Closeable {

	private final NetcdfFile file;
	private Variable data;
	private List<Column> columns;

	/**
	 * Opens the file with scale/offset applied and missing values read as NaN.
	 */
	public TimeGridFile(File file) throws IOException {
		this.file = NetcdfDataset.openDataset(file.getAbsolutePath());
	}

	public List<Variable> getVariables() {
		return file.getVariables();
	}

	/**
	 * Chooses the variables of the next store: the value variable (dimension) gives one row per
	 * element; latitude, longitude, time and the extra variables are looked up at the same grid
	 * point, so their dimensions must be among the value variable's. Rows hold, in this order, the
	 * imported ones of latitude, longitude, value, time and the extras.
	 */
	public void parse(GeoVariableData latitude, GeoVariableData longitude, GeoVariableData dimension, Optional<GeoVariableData> time,
			List<IVariableData> extraDimensions) throws IOException {
		data = find(dimension);
		List<IVariableData> chosen = new ArrayList<>();
		chosen.add(latitude);
		chosen.add(longitude);
		chosen.add(dimension);
		time.ifPresent(chosen::add);
		chosen.addAll(extraDimensions);
		List<Column> parsed = new ArrayList<>();
		List<Dimension> dataDims = data.getDimensions();
		for (IVariableData variable : chosen) {
			if (!variable.isImported()) {
				continue;
			}
			Column column = new Column(variable == dimension ? data : find(variable), variable.getType());
			if (column.variable != data) {
				column.positions = new int[column.variable.getRank()];
				for (int k = 0; k < column.positions.length; k++) {
					String dimName = column.variable.getDimensions().get(k).getName();
					column.positions[k] = -1;
					for (int d = 0; d < dataDims.size(); d++) {
						if (dataDims.get(d).getName().equals(dimName)) {
							column.positions[k] = d;
						}
					}
					if (column.positions[k] < 0) {
						throw new IOException("Variable " + column.variable.getShortName() + " has dimension " + dimName + " that "
								+ data.getShortName() + " doesn't have");
					}
				}
				if (variable.getType() == GeoType.TIME && column.variable.getUnitsString() != null) {
					try {
						column.dateUnit = new DateUnit(column.variable.getUnitsString());
					} catch (Exception e) {
						column.dateUnit = null;
					}
				}
			}
			parsed.add(column);
		}
		columns = parsed;
	}

	/**
	 * Streams the rows chosen by parse into the storer until done or the token is cancelled, then
	 * flushes it (also when reading fails) and returns what flush gives. Times become timestamps
	 * in UTC; NaN (missing) values become null.
	 */
	public IResult store(IStorer storer, CancellationToken token) throws Exception {
		if (columns == null) {
			throw new IllegalStateException("parse must be called before store");
		}
		try {
			for (Column column : columns) {
				if (column.variable != data) {
					column.values = column.variable.read();
				}
			}
			int[] shape = data.getShape();
			int rank = shape.length;
			int[] sliceShape = shape.clone();
			if (rank > 0) {
				sliceShape[0] = 1;
			}
			int[] index = new int[rank];
			int outer = rank == 0 ? 1 : shape[0];
			rows: for (int i = 0; i < outer; i++) {
				int[] origin = new int[rank];
				if (rank > 0) {
					origin[0] = i;
				}
				Array slice = rank == 0 ? data.read() : data.read(origin, sliceShape);
				long size = slice.getSize();
				for (int j = 0; j < size; j++) {
					if (token.getCancelled()) {
						break rows;
					}
					int rest = j;
					for (int d = rank - 1; d > 0; d--) {
						index[d] = rest % shape[d];
						rest /= shape[d];
					}
					if (rank > 0) {
						index[0] = i;
					}
					Object[] row = new Object[columns.size()];
					for (int c = 0; c < row.length; c++) {
						Column column = columns.get(c);
						row[c] = column.variable == data ? number(slice.getDouble(j)) : column.valueAt(index);
					}
					storer.add(row);
				}
			}
		} catch (Exception e) {
			try {
				storer.flush();
			} catch (Exception ignored) {
				// the read error is the one reported
			}
			throw e;
		}
		return storer.flush();
	}

	@Override
	public void close() throws IOException {
		file.close();
	}

	private Variable find(IVariableData variable) throws IOException {
		String name = variable.getShortName().orElseThrow(() -> new IOException("No variable chosen for " + variable.getType()));
		for (Variable v : file.getVariables()) {
			if (v.getShortName().equals(name)) {
				return v;
			}
		}
		throw new IOException("No variable " + name + " in " + file.getLocation());
	}

	private static Double number(double d) {
		return Double.isNaN(d) ? null : d;
	}

	private static final class Column {
		final Variable variable;
		final GeoType type;
		int[] positions;
		DateUnit dateUnit;
		Array values;

		Column(Variable variable, GeoType type) {
			this.variable = variable;
			this.type = type;
		}

		Object valueAt(int[] dataIndex) {
			Index ix = values.getIndex();
			for (int k = 0; k < positions.length; k++) {
				ix.setDim(k, dataIndex[positions[k]]);
			}
			if (!variable.getDataType().isNumeric()) {
				return String.valueOf(values.getObject(ix));
			}
			double d = values.getDouble(ix);
			if (Double.isNaN(d)) {
				return null;
			}
			if (type == GeoType.TIME && dateUnit != null) {
				return Timestamp.valueOf(dateUnit.makeDate(d).toInstant().atOffset(ZoneOffset.UTC).toLocalDateTime());
			}
			return d;
		}
	}
}
