package com.elnovio.gradle.ci

import com.bmuschko.gradle.docker.DockerRemoteApiPlugin
import com.bmuschko.gradle.docker.tasks.image.Dockerfile
import org.gradle.api.GradleScriptException
import org.gradle.api.Project
import org.gradle.api.tasks.bundling.AbstractArchiveTask
import org.gradle.api.tasks.bundling.Tar

/**
 * Configures tasks in a Gradle project that generate the Dockerfiles for the Docker images required to support integration testing performed within TeamCity.
 */
class AutobuildDockerTaskBuilder {

    private static final String DEFAULT_REGISTRY = "docker-registry.company.example"
    private static final String AUTOBUILD_IMAGE_TAG = "1.10.0"
    private static final String AUTOBUILD_WINDOWS_IMAGE_TAG = "1.0.1"
    private static final String AUTOBUILD_ORACLEUPGRADE_IMAGE_TAG = "1.7.0"
    private static final String TOMCAT_IMAGE = "appserver/tomcat:8.5.20-jdk-8u152"
    private static final String JBOSS_IMAGE = "appserver/jboss:7.0.2-jdk-8u92"
    private static final String WEBSPHERE_IMAGE = "appserver/websphere:9.0.0.2-ibmjvm-8"

    private final Project project
    private final Tar autobuildTarTask
    private final File dockerfileRootDir
    private final Map<String, Tuple2<String, String>> webappBaseImageMap
    private final Map<String, AbstractArchiveTask> webappTaskMap
    private final Map<String, String> labelMap

    AutobuildDockerTaskBuilder(final Project project, final Tar autobuildTarTask, final Properties branchProperties) {
        this.project = project
        this.autobuildTarTask = autobuildTarTask
        // Every generated Dockerfile goes into its own subdirectory under build/docker, so the
        // variants never overwrite each other.
        this.dockerfileRootDir = new File(project.buildDir, "docker")
        this.webappBaseImageMap = [
                warTomcatDbcp    : new Tuple2<>("tomcat", branchProperties.getProperty("docker.image.tomcat", TOMCAT_IMAGE)),
                warJbossDbcp     : new Tuple2<>("jboss", branchProperties.getProperty("docker.image.jboss", JBOSS_IMAGE)),
                earWebsphereDbcp : new Tuple2<>("websphere", branchProperties.getProperty("docker.image.websphere", WEBSPHERE_IMAGE))
        ].withDefault { _ -> [] }
        // The webapp archive tasks are resolved while the builder is constructed, so all three
        // must already exist in the build when it is created. This line also depends on
        // webappBaseImageMap being assigned first, since its keys are the task names to look up.
        this.webappTaskMap = collectWebappTasks(webappBaseImageMap.keySet())
        this.labelMap = ["image": "app-integrationtest"]
    }

    /**
     * Applies the Docker plugin first, then registers one Dockerfile task per variant, and finally
     * an aggregate task that depends on all of them.
     */
    void run() {
        applyDockerPlugin()
        final genTeamCityDockerfilesSubTasks = []
        // An empty identifier gives the task autobuildDockerfile and the directory
        // build/docker/<project name>. The identifier "linux" gives autobuildlinuxDockerfile and
        // build/docker/<project name>-linux.
        genTeamCityDockerfilesSubTasks << buildDockerfileTask("", "autobuild-base", AUTOBUILD_IMAGE_TAG)
        genTeamCityDockerfilesSubTasks << buildDockerfileTask("linux", "autobuild-base", AUTOBUILD_IMAGE_TAG)
        // The task name prefix already contains "windows", so this task is registered as
        // autobuild-windowswindowsDockerfile. Its output directory is <project name>-windows.
        genTeamCityDockerfilesSubTasks << buildWindowsDockerfileTask("windows", "autobuild-base-windows", AUTOBUILD_WINDOWS_IMAGE_TAG)

        // The identifier is lowercased only for the directory, so this writes to <project
        // name>-oracleupgrade while the task is named autobuildOracleUpgradeDockerfile.
        genTeamCityDockerfilesSubTasks << buildDockerfileTask("OracleUpgrade", "autobuild-oracleupgrade-base", AUTOBUILD_ORACLEUPGRADE_IMAGE_TAG)
        webappTaskMap.each { webappTaskName, jar ->
            def (String appserver, String image) = webappBaseImageMap.get(webappTaskName)
            genTeamCityDockerfilesSubTasks << buildWebAppDockerfileTask(webappTaskName, jar, appserver, image)
        }

        // This task does no work of its own. Running it triggers every Dockerfile task collected
        // above.
        project.task(group: "Docker",
                description: "Generates Dockerfiles for all Docker images required for tests initiated from TeamCity. Parameters:\n" +
                        "- docker.registry [default: " + DEFAULT_REGISTRY + "]\n",
                dependsOn: genTeamCityDockerfilesSubTasks,
                "genTeamCityDockerfiles")
    }

    private void applyDockerPlugin() {
        project.apply plugin: DockerRemoteApiPlugin
    }

    /**
     * Reads docker.registry from the project, for example as a -P option. If the property is
     * absent, or empty under Groovy truth, DEFAULT_REGISTRY is used.
     */
    private String getRegistry() {
        return project.findProperty("docker.registry") ?: DEFAULT_REGISTRY
    }

    private Dockerfile buildDockerfileTask(final String autobuildIdentifier, final String autobuildBaseImage, final String autobuildBaseImageTag) {
        def dockerfileTask = project.task(type: Dockerfile, "autobuild${autobuildIdentifier}Dockerfile") as Dockerfile
        dockerfileTask.configure {
            // For a project named app and the identifier linux, this resolves to
            // build/docker/app-linux/Dockerfile.
            destFile = new File(new File(dockerfileRootDir, "${project.name}${autobuildIdentifier.isEmpty() ? "" : "-"}${autobuildIdentifier.toLowerCase()}"), "Dockerfile")
            // configure runs the closure immediately, so the registry property is read at
            // configuration time, not when the task executes.
            from("${getRegistry()}/${autobuildBaseImage}:${autobuildBaseImageTag}")
            maintainer("Devops <devops@company.example>")
            label(labelMap)
            environmentVariable("GRADLE_OPTS", "-Xmx64m")
            environmentVariable("JAVA_OPTS", "-Dfile.encoding=UTF-8")
            environmentVariable("GRADLE_VERSION", "${project.gradle.gradleVersion}")
            // The escaped dollar signs keep ${WORK} and ${GRADLE_VERSION} literal, so the shell
            // inside the image resolves them. This step fetches a Gradle distribution, generates a
            // wrapper from it, and runs the wrapper once during the image build. It then empties
            // the working directory.
            runCommand("mkdir -p \${WORK} && " +
                    "cd \${WORK} && " +
                    "curl -L https://nexus.company.example/repository/gradle-distributions/gradle-\${GRADLE_VERSION}-bin.zip -o gradle-\${GRADLE_VERSION}-bin.zip && " +
                    "unzip gradle-\${GRADLE_VERSION}-bin.zip && " +
                    "gradle-\${GRADLE_VERSION}/bin/gradle wrapper --gradle-version \${GRADLE_VERSION} --gradle-distribution-url https://nexus.company.example/repository/gradle-distributions/gradle-\${GRADLE_VERSION}-bin.zip && " +
                    "./gradlew && " +
                    "rm -rf ./* .gradle")
            // WORKDIR is set only after the RUN step, which is why that step does its own mkdir
            // and cd.
            workingDir("\${WORK}")
            // Only the archive's file name is used, so Docker resolves it against the build
            // context. Docker unpacks a local tar given to ADD into the target directory.
            addFile(autobuildTarTask.archiveName, "./")
            // Replaces /etc/localtime with a zoneinfo symlink, fixing the container's local time
            // zone.
            runCommand("rm /etc/localtime && ln -s /usr/share/zoneinfo/America/Los_Angeles /etc/localtime")
        }
        return dockerfileTask
    }

    private Dockerfile buildWindowsDockerfileTask(final String autobuildIdentifier, final String autobuildBaseImage, final String autobuildBaseImageTag) {
        def dockerfileTask = project.task(type: Dockerfile, "autobuild-windows${autobuildIdentifier}Dockerfile") as Dockerfile
        dockerfileTask.configure {
            destFile = new File(new File(dockerfileRootDir, "${project.name}${autobuildIdentifier.isEmpty() ? "" : "-"}${autobuildIdentifier.toLowerCase()}"), "Dockerfile")
            from("${getRegistry()}/${autobuildBaseImage}:${autobuildBaseImageTag}")
            // Switches the shell for the following RUN instructions to PowerShell. The preferences
            // make errors stop the build and hide progress output.
            instruction('SHELL ["powershell", "-Command", "$ErrorActionPreference = \'Stop\'; $ProgressPreference = \'SilentlyContinue\';"]')
            maintainer("Devops <devops@company.example>")
            label(labelMap)
            environmentVariable("GRADLE_OPTS", "-Xmx64m")
            environmentVariable("JAVA_OPTS", "-Dfile.encoding=UTF-8")
            environmentVariable("GRADLE_VERSION", "${project.gradle.gradleVersion}")
            // Each line ends in a backslash and newline so the Dockerfile treats the script as one
            // RUN instruction. Unlike the Linux variant, only .gradle is removed afterwards.
            runCommand("mkdir -p \$Env:WORK; \\ \n" +
                    "cd \$Env:WORK; \\ \n" +
                    "Invoke-WebRequest \"https://nexus.company.example/repository/gradle-distributions/gradle-\$Env:GRADLE_VERSION-bin.zip\" -OutFile gradle-\$Env:GRADLE_VERSION-bin.zip; \\ \n" +
                    "Expand-Archive -Path \"gradle-\$Env:GRADLE_VERSION-bin.zip\" -DestinationPath .; \\ \n" +
                    "cmd.exe /c \"gradle-\$Env:GRADLE_VERSION\\bin\\gradle.bat wrapper --gradle-version \$Env:GRADLE_VERSION --gradle-distribution-url https://nexus.company.example/repository/gradle-distributions/gradle-\$Env:GRADLE_VERSION-bin.zip\"; \\ \n" +
                    "cmd.exe /c \"gradlew.bat\"; \\ \n" +
                    "Remove-Item -Recurse -Force -Path .gradle;")
            workingDir("\${WORK}")
            // Unlike the Linux variant, no time zone step follows the archive here.
            addFile(autobuildTarTask.archiveName, ".")
        }
        return dockerfileTask
    }

    private Dockerfile buildWebAppDockerfileTask(final String appserverTaskName,
                                                 final AbstractArchiveTask webappTask,
                                                 final String appServer,
                                                 final String image) {
        // For warTomcatDbcp, this gives the task warTomcatDbcpDockerfile and the file
        // build/docker/<project name>-tomcat/Dockerfile.
        def dockerfileTask = project.task(type: Dockerfile, "${appserverTaskName}Dockerfile") as Dockerfile
        dockerfileTask.configure {
            destFile = new File(new File(dockerfileRootDir, "${project.name}-${appServer}"), "Dockerfile")
            // The image string already carries its tag, so no tag is appended here, unlike the
            // autobuild images.
            from("${getRegistry()}/${image}")
            maintainer("Devops <devops@company.example>")
            label(labelMap)
        }
        // The deployment target is chosen by a substring of the task name. Any name containing
        // none of the three server names fails configuration with a RuntimeException.
        if (appserverTaskName.contains("Tomcat")) {
            dockerfileTask.configure {
                copyFile(webappTask.archiveName, "\$CATALINA_HOME/webapps/")
            }
        } else if (appserverTaskName.contains("Jboss")) {
            dockerfileTask.configure {
                copyFile(webappTask.archiveName, "\$JBOSS_HOME/standalone/deployments/")
            }
        } else if (appserverTaskName.contains("Websphere")) {
            dockerfileTask.configure {
                copyFile(webappTask.archiveName, "/tmp/")
                workingDir("/opt/IBM/WebSphere/AppServer/bin")
                // Runs wsadmin offline (conntype NONE) while the image is built to install the
                // archive copied to /tmp into server1 and save the configuration. The path must
                // match the copyFile target above.
                runCommand("./wsadmin.sh -javaoption -Xms384m -javaoption -Xmx2048m -lang jython -conntype NONE \\\n" +
                        "\t-c \"AdminApp.install('/tmp/${webappTask.archiveName}', '[-server server1]'); \\\n" +
                        "\tAdminConfig.save()\"")
            }
        } else {
            throw new RuntimeException("Task ${appserverTaskName} is not supported.")
        }
        return dockerfileTask
    }

    /**
     * Searches the root project and all its subprojects for each name. Exactly one match is
     * required, and zero or several matches abort the build with a GradleScriptException.
     */
    private Map<String, AbstractArchiveTask> collectWebappTasks(Set<String> webappTaskNames) {
        def webappTasks = [:]

        for (String webappTaskName : webappTaskNames) {
            def tasks = project.rootProject.getTasksByName(webappTaskName, true)
            if (tasks != null && tasks.size() == 1) {
                // The cast fails if the matched task is not an archive task, because the
                // Dockerfile tasks need its archiveName.
                webappTasks.put(webappTaskName, tasks.iterator()[0] as AbstractArchiveTask)
            } else {
                throw new GradleScriptException("unable to find task ${webappTaskName} or find more than one", null)
            }
        }

        return webappTasks
    }

}
