/*
 * Masks each registered string as [REDACTED] in text printed through this package's print and
 * println; strings registered later affect only later output.
 */
package com.jalvavio

package object sdk {

  var redactedList: Seq[String] = Seq()

  def addRedacted(s: Seq[String]): Unit = {
    // Duplicates are kept, and list order decides overlapping masks.
    redactedList = redactedList ++ s
  }

  private def obfuscate(s: String) = {
    // Entries apply in list order to already masked text.
    redactedList.foldLeft(s)((s, repl) => s.replace(repl, "[REDACTED]"))
  }

  def println(s: Any): Unit = {
    val redactedString = obfuscate(s.toString)
    Console.println(redactedString)
  }

  def print(s: Any): Unit = {
    val redactedString = obfuscate(s.toString)
    Console.print(redactedString)
  }
}
