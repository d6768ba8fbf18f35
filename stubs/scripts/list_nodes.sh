#!/bin/sh
# Stand-in script for the Run menu: RCC calls it with an ip file and the remote password.
echo "Nodes in $1:"
cat "$1"
