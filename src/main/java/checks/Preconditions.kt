package checks

typealias Preconditions = com.google.android.gms.common.internal.Preconditions
