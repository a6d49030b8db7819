#!/bin/bash
# Sets up MariaDB for the platform: installs it when missing, runs it on 127.0.0.1 with the settings
# the code needs (lower_case_table_names=1, NO_BACKSLASH_ESCAPES), creates the database and user of
# src/main/resources/framework.properties and loads the schema and seed rows. Run as root.
set -e
cd "$(dirname "$0")/.."
DB=elnolia
SQL=src/main/resources/sql

if ! command -v mariadbd >/dev/null && ! command -v mysqld >/dev/null; then
	apt-get update -qq
	DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi

mkdir -p /etc/mysql/mariadb.conf.d
cat > /etc/mysql/mariadb.conf.d/99-elnolia.cnf <<'CNF'
[mysqld]
bind-address = 127.0.0.1
lower_case_table_names = 1
sql_mode = STRICT_TRANS_TABLES,NO_ZERO_IN_DATE,NO_ZERO_DATE,ERROR_FOR_DIVISION_BY_ZERO,NO_ENGINE_SUBSTITUTION,NO_BACKSLASH_ESCAPES
CNF

if mysqladmin ping >/dev/null 2>&1 && [ "$(mysql -uroot -N -e 'SELECT @@lower_case_table_names')" != 1 ]; then
	mysqladmin -uroot shutdown
	sleep 2
fi
if ! mysqladmin ping >/dev/null 2>&1; then
	mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
	(mysqld_safe --user=mysql >/dev/null 2>&1 &)
	for i in $(seq 1 60); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi

mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS $DB DEFAULT CHARACTER SET utf8mb4;
CREATE DATABASE IF NOT EXISTS ${DB}_test DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'elnolia'@'localhost' IDENTIFIED BY 'elnolia';
CREATE USER IF NOT EXISTS 'elnolia'@'127.0.0.1' IDENTIFIED BY 'elnolia';
GRANT ALL PRIVILEGES ON *.* TO 'elnolia'@'localhost';
GRANT ALL PRIVILEGES ON *.* TO 'elnolia'@'127.0.0.1';
FLUSH PRIVILEGES;
SQL
mysql -uroot --default-character-set=utf8mb4 $DB < $SQL/schema.sql
mysql -uroot --default-character-set=utf8mb4 $DB < $SQL/data.sql
# the test form (fmcis.test) reads the columns of TB_FIELD in catalog/schema FMCIS
mysql -uroot -e "CREATE DATABASE IF NOT EXISTS FMCIS; CREATE TABLE IF NOT EXISTS FMCIS.TB_FIELD LIKE $DB.TB_FIELD"

# folders of the global parameters 3 (backups) and 4 (attachments)
mkdir -p /tmp/elnolia/backup /tmp/elnolia/attach
echo "database $DB ready"
