#!/bin/sh
# Installs, starts and sets up the MariaDB server that the program and tests use.
set -e
command -v mariadbd >/dev/null || { apt-get update; apt-get install -y mariadb-server; }
if ! mariadb -e 'select 1' >/dev/null 2>&1; then
    mkdir -p /run/mysqld; chown mysql:mysql /run/mysqld
    mariadbd --user=mysql >/tmp/mariadbd.log 2>&1 </dev/null &
    until mariadb -e 'select 1' >/dev/null 2>&1; do sleep 1; done
fi
mariadb -e "CREATE DATABASE IF NOT EXISTS test; CREATE USER IF NOT EXISTS 'sa'@'localhost' IDENTIFIED BY '<password>'; GRANT ALL ON test.* TO 'sa'@'localhost'"
