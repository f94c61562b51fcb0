/*
 * Runs the codegen tasks of the example build's codegen module in a child Gradle, then reads the
 * generated sources under GEN. It checks one happy path covering every executor and
 * verifyGeneratedClasses, plus two failure messages. The broken class for the verifier is built in
 * memory with ASM.
 */
package com.elnovio.gradle.examples

import static com.elnovio.gradle.examples.ExampleBuild.DIR
import static com.elnovio.gradle.examples.ExampleBuild.run

import org.junit.Test
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.Opcodes

/** The codegen executors and VerifyGeneratedClassesTask, called from tasks of the example build. */
class CodegenJobsTest {
  /**
   * Every path passed to source() and File(GEN, ...) is relative to this directory.
   */
  static final File GEN = new File(DIR, 'codegen/build/generated')

  private static String source(String path) {
    new File(GEN, path).text
  }

  @Test
  void everyExecutorGeneratesFromItsSources() {
    // This is cleared first so that every file checked must have come from this run.
    GEN.deleteDir()
    run(':codegen:localizationCodegen', ':codegen:productModelCodegen', ':codegen:pcfCodegen', ':codegen:pcf4TestCodegen',
        ':codegen:verifyGeneratedClasses').succeeds()
    def displayKey = source('localization/gw/locale/DisplayKey.java')
    // Keys become upper-case constants with dots turned into underscores, for example
    // greeting.hello becomes GREETING_HELLO.
    ['GREETING_HELLO = "greeting.hello"', 'GREETING_BYE', 'ERROR_NOTFOUND'].each { assert displayKey.contains(it) }
    assert source('productmodel/productmodel/Homeowners.java').contains('COVERAGE_DWELLING = "Dwelling"')
    assert new File(GEN, 'productmodel/productmodel/PersonalAuto.java').isFile()
    // Exactly three PCF classes are expected in pcf/pcf, sorted because list() order is not fixed.
    assert new File(GEN, 'pcf/pcf').list().toList().sort() == ['Claims.java', 'Desktop.java', 'Search.java']
    // Each PCF source gets its own package; a location group of another source is still found.
    assert source('pcf4test/pcf/main/Claims.java').startsWith('package pcf.main;')
    assert source('pcf4test/pcf/extra/Search.java').contains('LOCATION_GROUPS = "DesktopGroup"')
    // The XML sources are compiled as well: .class files land in xml-classes.
    assert new File(GEN, 'xml-classes/xsd/customer/Customer.class').isFile()
    assert new File(GEN, 'xml-classes/xsd/order/Order.class').isFile()
    assert source('xml/xsd/customer/Customer.java').contains('NAMESPACE = "http://example.com/customer"')
    // jar is 'yes', which is not "true".
    assert !GEN.listFiles().any { it.name.endsWith('.jar') }
  }

  @Test
  void productModelErrorsFailTheTaskWithTheirCount() {
    def models = ExampleBuild.tempDir()
    new File(models, 'Broken.xml').text = '<Product name="no code"/>'
    new File(models, 'Other.xml').text = '<Product/>'
    // Both files are broken, so the task must fail and report the total, 2.
    run(':codegen:productModelCodegen', "-PproductModelDir=$models").fails('2 error(s) occurred during code generation')
  }

  @Test
  void verifyReportsABrokenClass() {
    def classes = ExampleBuild.tempDir()
    // The class Broken declares count() as returning int, but pushes null at instruction 0 and
    // returns it with IRETURN at instruction 1, so the verifier reports instruction 1.
    def writer = new ClassWriter(0)
    writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, 'Broken', null, 'java/lang/Object', null)
    def method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, 'count', '()I', null, null)
    method.visitCode()
    method.visitInsn(Opcodes.ACONST_NULL)
    method.visitInsn(Opcodes.IRETURN)
    // Flag 0 on ClassWriter computes nothing, so the sizes are given by hand: a stack of one for
    // the null, and no locals because the method is static with no arguments.
    method.visitMaxs(1, 0)
    writer.visitEnd()
    new File(classes, 'Broken.class').bytes = writer.toByteArray()
    run(':codegen:verifyGeneratedClasses', "-PclassesDir=$classes").fails('Error at instruction 1: Expected I, but found')
  }
}
