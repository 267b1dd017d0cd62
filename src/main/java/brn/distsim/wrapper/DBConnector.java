/*
 * Database gateway for a simulation host. It claims an unassigned simulation row, stages the
 * study's packages and input files on local disk, builds a Simulation from the study and parameter
 * rows, streams stdout, stderr and output files into a results database, and records progress.
 * Three connections are kept: a serializable, non-autocommit one used only to claim a row under
 * lock, a relaxed one for other reads and updates, and one to a separate results database. Per-job
 * state (simulation id, group id, staged files, packages, chunk counter) is set by query() and
 * read by the later write, finish, cancel and repeat calls, so those belong between one successful
 * query and the next.
 */
package brn.distsim.wrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class DBConnector {
	private Connection serializedConnection = null;

	/**
	 * Autocommit connection to the definitions database, used for reads, host upserts and
	 * unassigning simulations.
	 */
	private Connection relaxedConnection = null;

	/**
	 * Connection to the results database, which holds output files, stdout, stderr and progress
	 * rows.
	 */
	private Connection resultsConnection = null;

	private PreparedStatement getSimulations = null;

	private PreparedStatement assignSimulation = null;

	private PreparedStatement writeFile = null;

	private PreparedStatement writeStdOut = null;

	private PreparedStatement updateHosts = null;

	/**
	 * Reset to 0 for each claimed simulation. Stdout and stderr chunks both increment this
	 * counter, so their chunk numbers form one shared sequence.
	 */
	private int numStdOutChunks = 0;

	/**
	 * Taken from the claimed simulation row. It selects the input files, output paths and study
	 * packages.
	 */
	private int groupId = 0;

	/**
	 * Local paths of the input files written for the current job, deleted by cleanup().
	 */
	private List inFiles = null;

	private List packages = null;

	private int currentSimulationId = 0;

	/**
	 * Integer ids of simulations this host rejected. They are skipped by later queries for as long
	 * as this object lives.
	 */
	private Set blackList = null;

	private PreparedStatement writeStdErr = null;

	Main.ConfigData configuration;

	/**
	 * Opens all connections at once, so construction fails with SQLException when a database is
	 * unreachable or the driver is missing.
	 */
	public DBConnector(Main.ConfigData config) throws SQLException {
		configuration = config;
		inFiles = new LinkedList();
		packages = new LinkedList();
		blackList = new HashSet();
		initConnections();
	}

	/**
	 * Opens two connections to the definitions database and one to the results database and
	 * prepares all statements on them. checkConnection calls it again to rebuild everything after
	 * a connection breaks.
	 */
	void initConnections() throws SQLException {
		try {
			Class.forName("com.mysql.jdbc.Driver");
			String dbUrl = "jdbc:mysql://"
					+ configuration.getDefinitionsHost() + "/"
					+ configuration.getDefinitionsDatabase();
			String dbUser = configuration.getDefinitionsUsername();
			String dbPassword = configuration.getDefinitionsPassword();

			serializedConnection = DriverManager.getConnection(dbUrl, dbUser,
					dbPassword);

			// With serializable isolation and autocommit off, the SELECT ... FOR UPDATE and the
			// UPDATE in query() form one transaction that holds row locks until COMMIT or
			// ROLLBACK.
			serializedConnection.createStatement().execute(
					"SET SESSION TRANSACTION ISOLATION LEVEL SERIALIZABLE;");
			serializedConnection.createStatement().execute("SET AUTOCOMMIT=0;");

			relaxedConnection = DriverManager.getConnection(dbUrl, dbUser,
					dbPassword);

			// "<=>" is MySQL's null-safe equality, so this selects rows whose assigned column is
			// NULL.
			getSimulations = serializedConnection
					.prepareStatement("SELECT * FROM simulations WHERE assigned<=>NULL FOR UPDATE;");
			// The host id is built into the SQL text when the statement is prepared, not bound per
			// call.
			assignSimulation = serializedConnection
					.prepareStatement("UPDATE simulations SET assigned = "
							+ configuration.getHostId() + " WHERE id = ?;");

			String resUrl = "jdbc:mysql://"
					+ configuration.getResultsHost() + "/"
					+ configuration.getResultsDatabase();
			resultsConnection = DriverManager.getConnection(resUrl,
					configuration.getResultsUsername(),
					configuration.getResultsPassword());
			writeFile = resultsConnection
					.prepareStatement("INSERT IGNORE INTO out_files VALUES (?, ?, ?);");
			writeStdOut = resultsConnection
					.prepareStatement("INSERT INTO stdout VALUES (?, ?, ?);");
			writeStdErr = resultsConnection
					.prepareStatement("INSERT INTO stderr VALUES (?, ?, ?);");
			String description = configuration.getHostDescription();
			// Parameters are bound once here and the statement is re-run by query(). An existing
			// host row only has its description updated.
			updateHosts = relaxedConnection
					.prepareStatement("INSERT INTO hosts VALUES(?, ?, ?, ?) ON DUPLICATE KEY UPDATE description=?;");
			updateHosts.setString(1, String.valueOf(configuration.getHostId()));
			updateHosts.setString(2, String.valueOf(configuration.getHostName()));
			updateHosts.setString(3, String.valueOf(configuration.getHostArchitecture()));
			updateHosts.setString(4, String.valueOf(description));
			updateHosts.setString(5, String.valueOf(description));

		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			// A missing driver is reported as SQLException, so callers handle a single exception
			// type.
			throw new SQLException("JDBC driver not found", e);
		}
	}

	/**
	 * Writes each input file of the current group from its database blob to its remotePath,
	 * overwriting any existing file, and records the path for cleanup. SQL errors are printed and
	 * swallowed. IO errors are rethrown so that query() can blacklist the simulation.
	 */
	public void readFilesFromDB() throws IOException {
		try {
			ResultSet files = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT * FROM group_in_files WHERE groupId = '"
									+ groupId + "';");			

			while (files.next()) {				
				String path = files.getString("remotePath");
				FileOutputStream writer = new FileOutputStream(path, false);
				try {
					ResultSet file = relaxedConnection.createStatement()
							.executeQuery(
									"SELECT * FROM in_files WHERE id = '"
											+ files.getInt("fileId") + "';");
					// Expects the referenced in_files row to exist. The blob is read from the
					// first row only.
					file.next();
					InputStream stream = file.getBinaryStream("content");
					try {
						int read = 0;
						byte[] data = new byte[1024];
						while ((read = stream.read(data)) > 0) {
							writer.write(data, 0, read);
						}
					} finally {
						stream.close();
					}
				} finally {
					writer.close();
				}
				inFiles.add(path);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Deletes the group's output paths from local disk, recursing into directories, so a repeated
	 * run starts without the previous run's outputs. Paths that do not exist are skipped.
	 */
	private void deleteResultFiles() {
		try {
			ResultSet files = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT * FROM group_out_files WHERE groupId = '"
									+ groupId + "';");
			while (files.next()) {				
				String path = files.getString("remotePath");
				File file = new File(path);
				if (!file.exists()) {
					continue;
				}
				if (file.isDirectory()) {
					deleteDirectory(file);
				}
				else {
					file.delete();
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Children are deleted before the directory itself, because File.delete fails on a non-empty
	 * directory.
	 */
	private void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				deleteDirectory(file);
			} else {
				file.delete();
			}
		}
		dir.delete();
	}

	/**
	 * Uploads each output path of the current group. A directory is uploaded file by file, with
	 * every file under it included.
	 */
	private void writeFilesToDB() {
		try {
			ResultSet files = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT * FROM group_out_files WHERE groupId = '"
									+ groupId + "';");
			while (files.next()) {
				String path = files.getString("remotePath");
				File file = new File(path);
				// A path that does not exist is not a directory, so it goes to writeFileToDB,
				// whose IOException is printed and ignored.
				if (file.isDirectory()) {
					writeDirectoryToDB(file);
				} else {
					writeFileToDB(file);
				}
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stores one row (simulation id, local path, content) per file.
	 */
	private void writeFileToDB(File file) {
		try {
			String path = file.getPath();
			writeFile.setInt(1, currentSimulationId);
			writeFile.setString(2, path);
			FileInputStream in = new FileInputStream(file);
			try {
				writeFile.setBinaryStream(3, in, (int) file.length());

				writeFile.executeUpdate();
			} finally {
				in.close();
			}

			// Reached only after the insert succeeded, so a file whose upload failed stays on
			// disk.
			file.delete();

		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeStdOutToDB(InputStream out) {
		writeChunksToDB(out, writeStdOut);
	}

	public void writeStdErrToDB(InputStream err) {
		writeChunksToDB(err, writeStdErr);
	}

	/**
	 * Reads the stream in 1024-byte blocks until it ends, storing each block as a row (simulation
	 * id, chunk number, bytes) on the given statement. Errors are printed and end the copy.
	 */
	private void writeChunksToDB(InputStream in, PreparedStatement sttmt) {
		try {
			sttmt.setInt(1, currentSimulationId);
			byte[] out = new byte[1024];
			int read = 0;
			while ((read = in.read(out)) > 0) {
				sttmt.setInt(2, numStdOutChunks++);
				// A short read is copied into an exact-size array so that stale bytes from an
				// earlier block are not stored, e.g. 300 bytes read become a 300-byte array.
				if (read < 1024) {
					byte[] truncated = new byte[read];
					System.arraycopy(out, 0, truncated, 0, read);
					sttmt.setBytes(3, truncated);
				} else {
					sttmt.setBytes(3, out);
				}
				sttmt.executeUpdate();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void writeDirectoryToDB(File dir) {
		File[] files = dir.listFiles();
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			if (file.isDirectory()) {
				writeDirectoryToDB(file);
			} else {
				writeFileToDB(file);
			}
		}
	}

	/**
	 * Counts the packages the study requires, then fetches those available for "all" or this
	 * host's architecture. If the counts differ, e.g. 3 required and 2 found leaves numPkgs at 1,
	 * some package has no usable build: the list is cleared and false returned. Otherwise each
	 * package is downloaded and unpacked.
	 */
	public boolean readPackages() {
		try {
			int numPkgs = 0;
			ResultSet studyPkgs = relaxedConnection
					.createStatement()
					.executeQuery(
							"SELECT * FROM study_packages WHERE studyId=(SELECT studyId FROM groups WHERE id = "
									+ groupId + ");"); 
			while (studyPkgs.next())
				numPkgs++;
			PreparedStatement pkgQuery = relaxedConnection
					.prepareStatement(
							"SELECT DISTINCT url, localPath FROM packages INNER JOIN study_packages ON (packages.name = study_packages.packageName AND packages.version=study_packages.packageVersion) WHERE (architecture='all' OR architecture=?) "
									+ "AND studyId=(SELECT studyId FROM groups WHERE id = "
									+ groupId + ");");
			pkgQuery.setString(1, String.valueOf(configuration.getHostArchitecture()));
			ResultSet pkgs = pkgQuery.executeQuery();
							
			while (pkgs.next()) {
				Package pkg = new Package(pkgs.getString("url"), pkgs
						.getString("localPath"));
				numPkgs--;
				packages.add(pkg);
			}
			if (numPkgs != 0) { 
				packages.clear();
				return false;
			}

			for (Iterator i = packages.iterator(); i.hasNext();) {
				Package pkg = (Package) i.next();
				pkg.download();
				pkg.unzip();
			}

			return true;

		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Verifies all three connections, upserts this host's row, then claims the first
	 * non-blacklisted unassigned simulation in one locked transaction. It returns null when none
	 * is left, or when staging the claimed simulation failed with an IOException.
	 */
	public Simulation query(Properties p) throws SQLException {
		checkConnection(serializedConnection);
		checkConnection(relaxedConnection);
		checkConnection(resultsConnection);
		
		// look for a simulation that hasn't been assigned yet
		ResultSet newSimulations = null;
		try {
			updateHosts.execute();

			serializedConnection.createStatement().execute(
					"START TRANSACTION;");
			newSimulations = getSimulations.executeQuery();
			// Blacklisted rows are skipped, but they stay locked until the COMMIT below.
			while (true) {
				if (!newSimulations.next()) {
					//if there are no available simulations
					//then release the lock on the simulation table
					serializedConnection.createStatement()
							.execute("COMMIT;");
					return null;
				}
				currentSimulationId = newSimulations.getInt("id");
				if (!blackList.contains(new Integer(currentSimulationId)))
					break;
			}
			assignSimulation.setInt(1, currentSimulationId);
			assignSimulation.execute();			
			serializedConnection.createStatement().execute("COMMIT;");

		} catch (SQLException e) {
			//if we raise an exception in the process then we set the 
			//table up as if nothing ever happened
			try {
				serializedConnection.createStatement().execute("ROLLBACK;");
			} catch (SQLException e2) {
				e2.printStackTrace();
				throw e2;
			}
			e.printStackTrace();
			throw e;
		}
		// After the commit the row stays assigned to this host, so each failure path below sets
		// assigned back to NULL.
		try {
			groupId = newSimulations.getInt("groupId");
			
			ResultSet group = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT studyId FROM groups WHERE id = '" + groupId
									+ "';");
			group.next();
			int studyId = group.getInt("studyId");

			ResultSet template = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT * FROM studies WHERE id = '" + studyId
									+ "';");
			if (!readPackages()) {
				//if this host can't handle this simulation then blacklist and unassign it
				int oldId = currentSimulationId;				
				blackList.add(new Integer(oldId));
				System.out
						.println("rejected simulation " + currentSimulationId
								+ ": undefined packages");
				Simulation sim = query(p);				
				relaxedConnection.createStatement().executeUpdate(
						"UPDATE simulations SET assigned = NULL WHERE id = " + oldId
								+ ";");
				return sim;
			}
			readFilesFromDB();
			
			// Restarts chunk numbering for the new simulation's stdout and stderr.
			numStdOutChunks = 0;
			ResultSet params = relaxedConnection.createStatement()
					.executeQuery(
							"SELECT * FROM params WHERE simulationId = '"
									+ currentSimulationId + "';");
			// INSERT IGNORE leaves an existing progress row for this simulation unchanged.
			resultsConnection
					.createStatement()
					.execute(
							"INSERT IGNORE INTO progress VALUES ('"
									+ currentSimulationId
									+ "', 'RUNNING', NOW(), NULL, '0');");

			return new Simulation(template, params, p,
					currentSimulationId, this);

		} catch (SQLException e2) {
			try {
				relaxedConnection.createStatement().execute(
						"UPDATE simulations SET assigned = NULL WHERE id = "
								+ currentSimulationId + ";");
			} catch (SQLException e) {
				e.printStackTrace();
				throw e;
			}
			e2.printStackTrace();
			throw e2;
		} catch (IOException e1) {
			// the input files cannot be written, or the simulation built: blacklist and unassign it, as above
			blackList.add(new Integer(currentSimulationId));
			PreparedStatement unassign = relaxedConnection
					.prepareStatement("UPDATE simulations SET assigned = NULL WHERE id = ?;");
			unassign.setInt(1, currentSimulationId);
			unassign.execute();
			e1.printStackTrace();
			return null;
		}

	}

	/**
	 * Marks the job FINISHED at 100%, uploads the output files, then removes the staged inputs and
	 * packages.
	 */
	public void jobFinished() throws SQLException {
		checkConnection(resultsConnection);
		resultsConnection.createStatement().execute(
				"UPDATE progress SET state='FINISHED', expectedEnd=NOW(), "
						+ "percentageDone='100' WHERE simulationId="
						+ currentSimulationId + ";");

		writeFilesToDB();
		cleanup();
	}

	/**
	 * Uses SHOW STATUS as a probe. On failure, all three connections are closed and rebuilt,
	 * because every prepared statement belongs to one of them. Close errors are ignored.
	 */
	private void checkConnection(Connection c) throws SQLException {
		try {
			c.createStatement().execute("SHOW STATUS;");
		} catch (SQLException e) {
			// closing a broken connection may fail as well
			for (Connection old : new Connection[] { serializedConnection, relaxedConnection, resultsConnection }) {
				try {
					old.close();
				} catch (SQLException e2) {
				}
			}
			initConnections();
		}
	}

	/**
	 * Marks the job CANCELED. Its outputs are still uploaded before cleanup.
	 */
	public void jobCanceled() throws SQLException {
		checkConnection(resultsConnection);
		resultsConnection.createStatement().execute(
				"UPDATE progress SET state='CANCELED', expectedEnd=NULL "
						+ "WHERE simulationId=" + currentSimulationId + ";");
		writeFilesToDB();
		cleanup();
	}

	/**
	 * Resets the progress row, deletes this simulation's stored stdout and stderr, and removes
	 * staged inputs, packages and local outputs. It then stages the same group's input files and
	 * packages again for a rerun.
	 */
	public void jobRepeated() throws SQLException, IOException {
		checkConnection(resultsConnection);
		resultsConnection.createStatement().execute(
				"UPDATE progress SET started=NOW(), "
						+ "percentageDone='0', expectedEnd=NULL "
						+ "WHERE simulationId=" + currentSimulationId + ";");

		deleteStdOutFromDB();
		deleteStdErrFromDB();
		cleanup();
		deleteResultFiles();
		checkConnection(relaxedConnection);
		readFilesFromDB();
		readPackages();
	}

	/**
	 * Deletes the staged input files and packages from disk and empties both lists, so the next
	 * job starts with no leftovers.
	 */
	private void cleanup() {
		for (Iterator i = inFiles.iterator(); i.hasNext();) {
			new File((String) i.next()).delete();			
		}
		inFiles.clear();
		for (Iterator i = packages.iterator(); i.hasNext();) {
			((Package) i.next()).delete();
		}
		packages.clear();
	}

	private void deleteStdOutFromDB() throws SQLException {
		resultsConnection.createStatement().execute(
				"DELETE FROM stdout WHERE simulationId=" + currentSimulationId
						+ ";");
	}
	
	private void deleteStdErrFromDB() throws SQLException {
		resultsConnection.createStatement().execute(
				"DELETE FROM stderr WHERE simulationId=" + currentSimulationId
						+ ";");
	}
}
