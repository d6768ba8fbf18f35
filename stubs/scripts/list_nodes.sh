#!/bin/sh
# Stand-in script for the Run menu: RCC calls it with an ip file; the remote password is in SSHPASS.
echo "Nodes in $1:"
cat "$1"
