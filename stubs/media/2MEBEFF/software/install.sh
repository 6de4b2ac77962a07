#!/bin/sh
# Sample medium (stand-in for the product's installation programs): restores the libraries as
# folders of the host's IFS and writes the server log the installer follows.
# Arguments: server log file, installation type, then the IFS paths of the libraries.
log=$1
type=$2
shift 2
step=0
total=$(($# + 2))
note() {
	step=$((step + 1))
	printf '%s [%04d:%04d] [%-16s] [%s] %s\n' "$(date '+%Y-%m-%d %H:%M:%S')" $step $total 2MEBEFF-install "$1" "$2" >> "$log"
	# the installation takes its time, so the installer can follow the log
	sleep 1
}
note NOTICE "Installation ($type) of build 123 started"
for library in "$@"; do
	if ! mkdir -p "$library"; then
		note "ERROR " "Library $library could not be restored"
		exit 1
	fi
	note NOTICE "Library $(basename "$library" .LIB) restored"
done
note NOTICE "Installation ($type) ended"
