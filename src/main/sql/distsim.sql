-- Schema of the definitions and the results database; both may be one database.
-- The column order is the one the wrappers' INSERT ... VALUES statements rely on.

-- definitions
CREATE TABLE IF NOT EXISTS simulations (id INT PRIMARY KEY, groupId INT NOT NULL, assigned INT NULL);
CREATE TABLE IF NOT EXISTS `groups` (id INT PRIMARY KEY, studyId INT NOT NULL);
CREATE TABLE IF NOT EXISTS studies (id INT PRIMARY KEY, command TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS params (simulationId INT NOT NULL, name VARCHAR(255) NOT NULL, value TEXT);
CREATE TABLE IF NOT EXISTS hosts (id INT PRIMARY KEY, name VARCHAR(255), architecture VARCHAR(255), description VARCHAR(255));
CREATE TABLE IF NOT EXISTS in_files (id INT PRIMARY KEY, content LONGBLOB);
CREATE TABLE IF NOT EXISTS group_in_files (groupId INT NOT NULL, fileId INT NOT NULL, remotePath VARCHAR(1024) NOT NULL);
CREATE TABLE IF NOT EXISTS group_out_files (groupId INT NOT NULL, remotePath VARCHAR(1024) NOT NULL);
CREATE TABLE IF NOT EXISTS packages (name VARCHAR(255) NOT NULL, version VARCHAR(255) NOT NULL, architecture VARCHAR(255) NOT NULL, url VARCHAR(1024) NOT NULL, localPath VARCHAR(1024) NOT NULL);
CREATE TABLE IF NOT EXISTS study_packages (studyId INT NOT NULL, packageName VARCHAR(255) NOT NULL, packageVersion VARCHAR(255) NOT NULL);

-- results
CREATE TABLE IF NOT EXISTS progress (simulationId INT PRIMARY KEY, state VARCHAR(16) NOT NULL, started DATETIME, expectedEnd DATETIME NULL, percentageDone INT);
CREATE TABLE IF NOT EXISTS stdout (simulationId INT NOT NULL, chunk INT NOT NULL, data BLOB);
CREATE TABLE IF NOT EXISTS stderr (simulationId INT NOT NULL, chunk INT NOT NULL, data BLOB);
CREATE TABLE IF NOT EXISTS out_files (simulationId INT NOT NULL, path VARCHAR(255) NOT NULL, content LONGBLOB, PRIMARY KEY (simulationId, path));
