package cloud

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

/**
 * The signed-in user of this session.
 */
class UserSession {
    companion object {
        fun getCurrentUser(): FirebaseUser? = FirebaseAuth.getInstance().currentUser
    }
}
