@echo off
REM set SOLR_HOME=
set SOLR_HEAP=512m
