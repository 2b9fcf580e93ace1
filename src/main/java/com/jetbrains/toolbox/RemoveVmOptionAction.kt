package com.jetbrains.toolbox

private object RemoveVmOptionAction : Function1<VmOptionsEditor, Unit> {
    override fun invoke(editor: VmOptionsEditor) {
        editor.removeSystemProperty("ÅžԟԜɊɚ˓ծʨʴˋ")
    }

}
