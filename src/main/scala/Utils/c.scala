/*
 * Subclass of test2 that adds an Arg built from "null" under key "ccc".
 */
package Utils

class c extends test2 {
  params("ccc") = new Arg("null")
}
