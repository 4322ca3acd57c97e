/*
 * Exposes the OAuth native module to React through the shared single-module package base.
 */
package com.mitavex.oauth

import com.mitavex.MitavexModulePackage

class MitavexOAuthPackage : MitavexModulePackage(::MitavexOAuthModule)
