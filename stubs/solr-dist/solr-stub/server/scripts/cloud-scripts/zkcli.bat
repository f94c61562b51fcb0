@echo off
set SDIR=%~dp0
set JVM=java
"%JVM%" -cp "%SDIR%\..\..\solr-webapp\webapp\WEB-INF\lib\*" org.apache.solr.cloud.ZkCLI %*
