/*
 * Runs the dev and customer Solr packaging tasks in one child Gradle, then opens both zips and
 * checks their entries. The dev zip holds only some document types, while the customer zip adds
 * its own cores and customized config files. The second test checks the error raised when no
 * distribution name is set.
 */
package com.elnovio.gradle.examples

import static com.elnovio.gradle.examples.ExampleBuild.DIR
import static com.elnovio.gradle.examples.ExampleBuild.run

import java.util.zip.ZipFile

import org.junit.Test

/** The jobs of com.elnovio.solr-dev-task and com.elnovio.solr-cust-dist-task. */
class SolrJobsTest {

  /**
   * This asserts that the entry exists, with a message naming the entry and the zip, before
   * reading it. A missing entry therefore fails on its name, and every call doubles as an
   * existence check.
   */
  private static String entry(ZipFile zip, String name) {
    def entry = zip.getEntry(name)
    assert entry, "$name in $zip.name"
    zip.getInputStream(entry).text
  }

  @Test
  void devAndCustomerPackageSolrAndTheAppCode() {
    // Removes earlier output so that the customer zips must come from this run.
    new File(DIR, 'solr').deleteDir()
    def output = run(':solr-cust:packageSolr', ':solr-dev:ex-solr:printAppCode').succeeds().output
    assert output.contains('appCode=ex')

    def dev = new ZipFile(new File(DIR, 'app-ex/ex-gwsolr.zip'))
    ['contact', 'address'].each { docType ->
      ['_active', '_archive'].each { assert entry(dev, "solr/${docType}${it}/core.properties").startsWith("name=ex${docType}${it}\n") }
    }
    assert entry(dev, 'solr/contact_active/conf/data-config.xml')
    assert entry(dev, 'solr/solr.xml').contains('application ex:')
    ['lib/solr-ex.jar', 'server/solr-webapp/webapp/WEB-INF/lib/solr-ext-ex.jar', 'lib/java8/h2-1.4.200.jar',
     'lib/java11/h2-2.1.214.jar', 'bin/solr', 'doc-template.zip'].each { entry(dev, it) }
    // The dev zip has no note cores, but the customer zip below does.
    assert !dev.getEntry('solr/note_active/core.properties')

    def customer = new ZipFile(new File(DIR, 'solr/ex-gwsolr.zip'))
    // The whole file is compared, so no extra keys are allowed.
    assert entry(customer, 'solr/contact_archive/core.properties') == 'name=excontact_archive\nsuffix=_archive\napp=ex\n'
    assert entry(customer, 'solr/note_active/core.properties').startsWith('name=exnote_active\n')
    // Only the contact core gets the customer solrconfig; address keeps the default one.
    assert entry(customer, 'solr/contact_active/conf/solrconfig.xml').contains('customer')
    assert !entry(customer, 'solr/address_active/conf/solrconfig.xml').contains('customer')
    assert entry(customer, 'solr/zoo.cfg').trim() == 'tickTime=3000'
    assert entry(customer, 'bin/solr.in.sh').contains('SOLR_HEAP="1g"')
    assert entry(customer, 'server/solr-webapp/webapp/WEB-INF/web.xml').contains('customer solr')
    assert entry(customer, 'server/etc/jetty-customer.xml')
    // A second copy of the zip is expected under solr/org.
    assert new File(DIR, 'solr/org/ex-gwsolr.zip').isFile()
  }

  @Test
  void devPackageSolrNeedsADistributionName() {
    run(':solr-dev:packageSolr', '-PnoSolrDistName').fails('Solr extension must specify solrDistName')
  }
}
