#!/usr/bin/env bash
# Two network namespaces of the project's own, joined by a veth pair: wma-phone, where the app runs
# (10.77.0.1), and wma-recv, the receiver's computer (10.77.0.2), on 10.77.0.0/24 with its
# broadcast address. No packet leaves them. Safe to run again.
set -e
if ! ip netns list | grep -qw wma-phone; then
  ip netns add wma-phone
  ip netns add wma-recv
  ip link add wma-p type veth peer name wma-r
  ip link set wma-p netns wma-phone
  ip link set wma-r netns wma-recv
  ip -n wma-phone addr add 10.77.0.1/24 broadcast 10.77.0.255 dev wma-p
  ip -n wma-recv addr add 10.77.0.2/24 broadcast 10.77.0.255 dev wma-r
  for n in wma-phone wma-recv; do
    ip -n $n link set lo up
  done
  ip -n wma-phone link set wma-p up
  ip -n wma-recv link set wma-r up
fi
# other hosts that the tests play from the phone's namespace: 10.77.0.3, a second phone or a
# receiver, and 10.77.0.30, a receiver whose address begins with that one
ip -n wma-phone addr replace 10.77.0.3/32 dev lo
ip -n wma-phone addr replace 10.77.0.30/32 dev lo
