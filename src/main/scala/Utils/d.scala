/*
 * Subclass of test2 that adds an Arg built from "null" under key "ddd".
 */
package Utils

class d extends test2 {
  params("ddd") = new Arg("null")
}
