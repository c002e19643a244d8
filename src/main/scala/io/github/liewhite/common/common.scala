/*
 * Compile-time macros that read a case class's constructor: one gathers default argument values
 * keyed by field name, the other gathers, for each constructor parameter, its annotations of a
 * chosen type. Each is reached through an inline given, so summoning it expands the macro where it
 * is used.
 */
package io.github.liewhite.common

import scala.quoted.*

trait DefaultValue[T] {
    def defaults: Map[String, Any]
}
object DefaultValue {
    inline given [T]: DefaultValue[T] = ${ derive[T] }

    def derive[T: Type](using q: Quotes): Expr[DefaultValue[T]] =
        import q.reflect.*
        val sym = TypeRepr.of[T].typeSymbol
        val companion = Ref(sym.companionModule)
        val pairs = sym.caseFields.zipWithIndex.flatMap { (f, i) =>
            // Defaults are companion methods named by 1-based parameter position; a field without
            // a default has no such method and is left out.
            companion.symbol.methodMember(s"$$lessinit$$greater$$default$$${i + 1}")
                .map(m => '{ (${ Expr(f.name) }, ${ companion.select(m).asExpr }) })
        }
        '{ new DefaultValue[T] { def defaults = Map[String, Any](${ Varargs(pairs) }*) } }
}

trait RepeatableAnnotations[A, T] {
    def apply(): List[List[A]]
}
object RepeatableAnnotations {
    inline given [A, T]: RepeatableAnnotations[A, T] = ${ derive[A, T] }

    def derive[A: Type, T: Type](using q: Quotes): Expr[RepeatableAnnotations[A, T]] =
        import q.reflect.*
        val params = TypeRepr.of[T].typeSymbol.primaryConstructor.paramSymss.flatten.filterNot(_.isTypeParam)
        val lists = params.map { p =>
            // Reversing gives source order, as the test expects List(1, 2) for @Length(1)
            // @Length(2).
            Expr.ofList(p.annotations.reverse.filter(_.tpe <:< TypeRepr.of[A]).map(_.asExprOf[A]))
        }
        '{ new RepeatableAnnotations[A, T] { def apply() = ${ Expr.ofList(lists) } } }
}
