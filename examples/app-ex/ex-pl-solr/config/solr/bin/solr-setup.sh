#!/bin/bash
echo "setting up solr"
