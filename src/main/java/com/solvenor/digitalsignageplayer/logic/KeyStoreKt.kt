package com.solvenor.digitalsignageplayer.logic
