package fyi.xoplabs.transferatu

import java.net.InetAddress

/** A named peer reachable at a host and port. */
data class Peer(val name: String, val host: InetAddress, val port: Int)
