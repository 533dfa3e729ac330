#!/bin/bash
# Starts the Eclipse IDE with this plug-in (target/classes) and the bundles the build copied
# into target/bundles, Debian's among them.
# Usage: eclipse.sh [workspace]   (run "mvn package" first; under xvfb-run where there is no display)
cd "$(dirname "$0")"
root=$PWD
workspace=${1:-$root/target/workspace}
bundles=""
for jar in target/bundles/*.jar; do
	case $(basename "$jar") in
		org.eclipse.osgi-[0-9]*) continue ;;
		org.apache.felix.scr-*|org.eclipse.equinox.common-*|org.eclipse.equinox.event-*) start=@2:start ;;
		org.eclipse.core.runtime-*) start=@start ;;
		*) start= ;;
	esac
	bundles+="reference:file:$root/$jar$start,"
done
bundles+="reference:file:$root/target/classes"
exec java -Dosgi.configuration.area="$root/target/configuration" -Dosgi.bundles="$bundles" \
	-cp target/bundles/org.eclipse.osgi-[0-9]*.jar org.eclipse.core.runtime.adaptor.EclipseStarter \
	-clean -application org.eclipse.ui.ide.workbench -data "$workspace"
