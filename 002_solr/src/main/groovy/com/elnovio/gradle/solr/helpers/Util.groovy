/*
 * Resolves the Solr app code for a Gradle project from the nearest project, itself or an ancestor,
 * that has a SolrExtension registered.
 */
package com.elnovio.gradle.solr.helpers

import com.elnovio.gradle.solr.extensions.SolrExtension
import org.gradle.api.Project

class Util {

    // Looks up the app code on this project, falling back to its parent projects
    static String getAppCode(Project project) {
        def app = project.extensions.findByType(SolrExtension)
        if (app != null) {
            return app.appCode
        } else if (project.getParent() != null) {
            return getAppCode(project.getParent())
        } else {
            // Reached only at the root project, after no project in the parent chain had the
            // extension.
            throw new RuntimeException("appCode should not be null")
        }
    }
}
