# Placeholder: stands in for the game's Android keyboard script 1001_mkxp_keyboard_native_patch.rb.
