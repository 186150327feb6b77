/*
 * Application class that hands AppApp the name "WearCalls" and a true flag.
 */
package ru.ixsarix.wearcalls

class WearCallsApp : AppApp("WearCalls", true)
