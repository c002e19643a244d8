/*
 * Marker annotations for declaring indexes, unique columns and column lengths.
 */
package io.github.liewhite.sqlx.annotation

import scala.annotation.StaticAnnotation

case class Index(name: String, unique: Boolean, priority: Int = 0) extends StaticAnnotation
class Unique extends StaticAnnotation
class Length(val l: Int) extends StaticAnnotation
