#!/usr/bin/env bash
# Starts the database servers the tests of com.torvirix.dbrunner use, on loopback:
#   PostgreSQL on 127.0.0.1:5432 and MariaDB on 127.0.0.1:3306, each with a database
#   filerunner_test owned by user filerunner / password filerunner.
# Runs as root on Debian; installs the packages postgresql and mariadb-server when they are
# missing. Safe to run again: servers that already answer are left running and the database and
# user are created only when missing.
set -euo pipefail

DB_NAME=filerunner_test
DB_USER=filerunner
DB_PASSWORD=filerunner
MARIADB_DIR=${FILERUNNER_MARIADB_DIR:-/var/lib/filerunner-mariadb}

wait_for() {
	local what=$1; shift
	for _ in $(seq 1 60); do
		if "$@" >/dev/null 2>&1; then
			return 0
		fi
		sleep 1
	done
	echo "$what did not become ready" >&2
	return 1
}

install_packages() {
	if ! command -v pg_ctlcluster >/dev/null 2>&1 || ! command -v mariadbd >/dev/null 2>&1; then
		apt-get update -q
		DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql mariadb-server
	fi
}

start_postgres() {
	local version
	version=$(ls /usr/lib/postgresql | sort -V | tail -n 1)
	if ! pg_lsclusters -h | awk '{print $1" "$2}' | grep -qx "$version main"; then
		pg_createcluster "$version" main --port=5432 -- --auth-local=peer --auth-host=scram-sha-256
	fi
	# Listen on loopback only (Debian's postgresql.conf reads conf.d).
	mkdir -p "/etc/postgresql/$version/main/conf.d"
	printf "listen_addresses = '127.0.0.1'\nport = 5432\n" >"/etc/postgresql/$version/main/conf.d/filerunner.conf"
	install -d -o postgres -g postgres -m 2775 /var/run/postgresql
	if ! pg_lsclusters -h | awk -v v="$version" '$1==v && $2=="main" {print $4}' | grep -q online; then
		pg_ctlcluster "$version" main start
	fi
	wait_for PostgreSQL pg_isready -h 127.0.0.1 -p 5432

	su postgres -c "psql -v ON_ERROR_STOP=1 -q" <<SQL
SELECT 'CREATE ROLE $DB_USER LOGIN CREATEDB PASSWORD ''$DB_PASSWORD'''
WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '$DB_USER')\gexec
ALTER ROLE $DB_USER LOGIN CREATEDB PASSWORD '$DB_PASSWORD';
SELECT 'CREATE DATABASE $DB_NAME OWNER $DB_USER'
WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = '$DB_NAME')\gexec
GRANT ALL PRIVILEGES ON DATABASE $DB_NAME TO $DB_USER;
SQL
}

mariadb_client() {
	mariadb --no-defaults --protocol=socket --socket="$MARIADB_SOCKET" -uroot "$@"
}

start_mariadb() {
	local run_user=mysql
	id mysql >/dev/null 2>&1 || run_user=root
	MARIADB_SOCKET=$MARIADB_DIR/mysqld.sock
	if mariadb-admin --no-defaults --protocol=socket --socket="$MARIADB_SOCKET" -uroot ping >/dev/null 2>&1; then
		:
	elif mariadb-admin --no-defaults -h 127.0.0.1 -P 3306 ping >/dev/null 2>&1; then
		# Another MariaDB (e.g. the Debian service) already owns the port: use it through its
		# own socket.
		MARIADB_SOCKET=/run/mysqld/mysqld.sock
	else
		mkdir -p "$MARIADB_DIR/data"
		chown -R "$run_user" "$MARIADB_DIR"
		if [ ! -d "$MARIADB_DIR/data/mysql" ]; then
			mariadb-install-db --no-defaults --user="$run_user" --datadir="$MARIADB_DIR/data" \
				--auth-root-authentication-method=socket --skip-test-db >"$MARIADB_DIR/install.log" 2>&1
		fi
		setsid mariadbd --no-defaults --user="$run_user" --datadir="$MARIADB_DIR/data" \
			--bind-address=127.0.0.1 --port=3306 --socket="$MARIADB_SOCKET" \
			--pid-file="$MARIADB_DIR/mariadbd.pid" --log-error="$MARIADB_DIR/error.log" \
			</dev/null >/dev/null 2>&1 &
	fi
	wait_for MariaDB mariadb-admin --no-defaults --protocol=socket --socket="$MARIADB_SOCKET" -uroot ping \
		|| { tail -n 50 "$MARIADB_DIR/error.log" >&2; exit 1; }

	mariadb_client <<SQL
CREATE DATABASE IF NOT EXISTS $DB_NAME;
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'%' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO '$DB_USER'@'%';
FLUSH PRIVILEGES;
SQL
	wait_for "MariaDB on 127.0.0.1:3306" mariadb-admin --no-defaults -h 127.0.0.1 -P 3306 -u"$DB_USER" -p"$DB_PASSWORD" ping
}

install_packages
start_postgres
start_mariadb
echo "PostgreSQL on 127.0.0.1:5432 and MariaDB on 127.0.0.1:3306 are ready (database $DB_NAME, user $DB_USER)"
