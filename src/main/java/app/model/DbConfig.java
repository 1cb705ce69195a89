package app.model;

/**
 * Database to read a table from over JDBC
 *
 * @param type the JDBC sub-protocol, such as postgresql or mariadb
 * @param host the database server
 * @param port its port
 * @param database the database name
 * @param username the user name
 * @param password the user's password
 */
public record DbConfig(String type, String host, int port, String database, String username, String password) {

	/**
	 * @return the JDBC URL of the database
	 */
	@Override
	public String toString() {
		return "jdbc:" + type + "://" + host + ":" + port + "/" + database;
	}
}
