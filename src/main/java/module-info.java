/**
 * Uses ELK layered layout with its Eclipse and Guava dependencies, exports only the API package,
 * and re-exports JSpecify.
 */
module com.lanreren.graph {
    requires org.eclipse.elk.graph;
    requires org.eclipse.elk.core;
    requires org.eclipse.elk.alg.layered;
    requires org.eclipse.emf.common;
    requires org.eclipse.xtext.xbase.lib;
    requires com.google.common;
    requires transitive org.jspecify;
    requires java.desktop;
    requires java.xml;
    exports com.lanreren.graph;
}
