package com.valmerix.app
