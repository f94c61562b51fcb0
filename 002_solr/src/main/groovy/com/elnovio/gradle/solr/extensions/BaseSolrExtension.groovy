/*
 * Holds the solr settings shared by the solr plugins, seeds defaults at construction and checks
 * them on demand. The constructor stores the project and fills in the archiving defaults. Build
 * scripts may then overwrite any property, and validate() is meant to run once configuration is
 * done, throwing InvalidUserCodeException for the first required value still null.
 */
package com.elnovio.gradle.solr.extensions

import org.gradle.api.InvalidUserCodeException
import org.gradle.api.Project

/**
 * This class is an extension for solr plugins. It contains information
 * that is common to all the solr plugins.
 */
class BaseSolrExtension {

  // The name of the solr distribution to download
  String solrDistName
  // The full path where the solr distribution can be downloaded
  String solrDistUrl
  // List of applications that should not be archived.
  List<String> appsNotRequiringArchiving
  // The suffix to append to the archive store. Default is _archive.
  String archiveStoreSuffix
  // List of store suffixes to process. Default is _active and the archive store suffix.
  List<String> storeSuffixes

  /**
   * Kept so subclasses can derive paths from it, such as the root project's directory.
   */
  Project project
  String appCode
  /**
   * When true, validate() skips the solrDistName and solrDistUrl checks.
   */
  boolean isCustomerBuild = false

  /**
   * BaseSolrExtension constructor
   *
   * @param project                 The project to which the solr extension will be applied.
   */
  BaseSolrExtension(Project project) {
    this.project = project
    init()
  }


  private void init() {
    setAppsNotRequiringArchiving(['pc'])
    setArchiveStoreSuffix('_archive')
    // storeSuffixes copies the suffix value at this moment, so it starts as ['_active',
    // '_archive'] and does not follow a later change to archiveStoreSuffix.
    setStoreSuffixes(['_active', archiveStoreSuffix])
  }

  /**
   * Checks run in declaration order and stop at the first null. Empty lists or strings pass.
   */
  public void validate() {
    if (appCode == null) {
      throw new InvalidUserCodeException('Solr extension must specify appCode')
    }

    if (!isCustomerBuild) {
      if (solrDistName == null) {
        throw new InvalidUserCodeException('Solr extension must specify solrDistName')
      }

      if (solrDistUrl == null) {
        throw new InvalidUserCodeException('Solr extension must specify solrDistUrl')
      }
    }

    if (appsNotRequiringArchiving == null) {
      throw new InvalidUserCodeException('Solr extension must specify appsNotRequiringArchiving')
    }

    if (archiveStoreSuffix == null) {
      throw new InvalidUserCodeException('Solr extension must specify archiveStoreSuffix')
    }

    if (storeSuffixes == null) {
      throw new InvalidUserCodeException('Solr extension must specify storeSuffixes')
    }
  }

}
