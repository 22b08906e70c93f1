// Stand-in for the Valhalla engine's actor, whose Android package no registry here serves: it
// holds the config path it was made with; routes go through ValhallaKotlin.
package com.valhalla.valhalla

class ValhallaActor(val configPath: String)
