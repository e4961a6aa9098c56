// Stand-in for the host platform's tree SQL model module: statements built in Java and rendered to
// SQL in which every value is a JDBC parameter.
module treesql.model {
    requires transitive com.e1c.annotations;

    exports com.e1c.g5.treesql.ast.expressions;
    exports com.e1c.g5.treesql.ast.statements;
    exports com.e1c.g5.treesql.dsl;
    exports com.e1c.g5.treesql.parameters;
}
