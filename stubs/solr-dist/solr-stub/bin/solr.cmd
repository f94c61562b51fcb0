@echo off
set LOG4J_PROPS=%DEFAULT_SERVER_DIR%\scripts\cloud-scripts\log4j.properties
echo %1 | find "start"
timeout /T 1
